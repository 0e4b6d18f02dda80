package fi.dallatra.ape.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.PhonebookFragment;

/**
 * The two pages of MailboxActivity, in the order of its tabs: 0 the inbox, 1 sending a message.
 */
public class MailboxTabsPagerAdapter extends FragmentPagerAdapter {

    public MailboxTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        if (index == 0) {
            return new InboxFragment();
        }
        return new PhonebookFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * The received messages: AppGlobals.Mailbox in an expandable list, a message body and its
     * reply field as the child of each row.
     */
    public static class InboxFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ExpandableListView listView = new ExpandableListView(inflater.getContext());
            // Lets the reply field inside a child row take focus.
            listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            listView.setAdapter(AppGlobals.Mailbox);
            return listView;
        }
    }
}
