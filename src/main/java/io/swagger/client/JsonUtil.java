/*
 * Converts the API model objects to and from JSON using Gson. A shared static GsonBuilder is
 * configured once in the static initializer, and every call builds a fresh Gson from it. To read
 * JSON, the code picks a reflective Type by comparing the given class's simple name, ignoring
 * case, against a fixed set of model names. It returns that type either as a single object or
 * wrapped in a List, and falls back to Object or List<Object> when no name matches. Callers
 * receive an unchecked generic result and must assign it to the type they expect.
 */
package io.swagger.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.Breakdown;
import io.swagger.client.model.Companies;
import io.swagger.client.model.Company;
import io.swagger.client.model.CrushedStone;
import io.swagger.client.model.CrushedStones;
import io.swagger.client.model.District;
import io.swagger.client.model.Districts;
import io.swagger.client.model.ErrorObject;
import io.swagger.client.model.Foreman;
import io.swagger.client.model.Foremen;
import io.swagger.client.model.InlineResponse200;
import io.swagger.client.model.Pricelist;
import io.swagger.client.model.Pricelists;
import io.swagger.client.model.User;
import io.swagger.client.model.Work;
import io.swagger.client.model.Worksite;
import io.swagger.client.model.Worksites;
import io.swagger.client.model.Worktype;
import io.swagger.client.model.Worktypes;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtil {
    /**
     * Public and mutable, and getGson builds from it on every call, so any setting changed here by
     * other code applies to every later serialize or deserialize call.
     */
    public static GsonBuilder gsonBuilder;

    static {
        gsonBuilder = new GsonBuilder();
        // Null fields are written as explicit JSON nulls rather than being left out of the output.
        gsonBuilder.serializeNulls();
        // Applies to Date fields in both directions: the pattern includes milliseconds and a
        // numeric zone offset such as +0000, and parsing fails for dates in any other shape.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Nothing is cached, so each call pays the cost of building a Gson.
     */
    public static Gson getGson() {
        return gsonBuilder.create();
    }

    public static String serialize(Object obj) {
        return getGson().toJson(obj);
    }

    /**
     * The cast is unchecked and erased at runtime, so a wrong expected type shows up only as a
     * ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserializeToList(String jsonString, Class cls) {
        return (T) getGson().fromJson(jsonString, getListTypeForDeserialization(cls));
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserializeToObject(String jsonString, Class cls) {
        return (T) getGson().fromJson(jsonString, getTypeForDeserialization(cls));
    }

    /**
     * Matching uses the simple name only, so a class from another package that shares a simple
     * name with a listed model still resolves to that model. A null cls throws
     * NullPointerException here. For example, passing Worksite.class yields List<Worksite>.
     */
    public static Type getListTypeForDeserialization(Class cls) {
        String className = cls.getSimpleName();

        // Each test is a whole-name comparison, so their order does not matter: "Work" never
        // matches "Worksite" or "Worktype".
        if ("Breakdown".equalsIgnoreCase(className))
            return new TypeToken<List<Breakdown>>(){}.getType();

        if ("Companies".equalsIgnoreCase(className))
            return new TypeToken<List<Companies>>(){}.getType();

        if ("Company".equalsIgnoreCase(className))
            return new TypeToken<List<Company>>(){}.getType();

        if ("CrushedStone".equalsIgnoreCase(className))
            return new TypeToken<List<CrushedStone>>(){}.getType();

        if ("CrushedStones".equalsIgnoreCase(className))
            return new TypeToken<List<CrushedStones>>(){}.getType();

        if ("District".equalsIgnoreCase(className))
            return new TypeToken<List<District>>(){}.getType();

        if ("Districts".equalsIgnoreCase(className))
            return new TypeToken<List<Districts>>(){}.getType();

        if ("ErrorObject".equalsIgnoreCase(className))
            return new TypeToken<List<ErrorObject>>(){}.getType();

        if ("Foreman".equalsIgnoreCase(className))
            return new TypeToken<List<Foreman>>(){}.getType();

        if ("Foremen".equalsIgnoreCase(className))
            return new TypeToken<List<Foremen>>(){}.getType();

        if ("InlineResponse200".equalsIgnoreCase(className))
            return new TypeToken<List<InlineResponse200>>(){}.getType();

        if ("Pricelist".equalsIgnoreCase(className))
            return new TypeToken<List<Pricelist>>(){}.getType();

        if ("Pricelists".equalsIgnoreCase(className))
            return new TypeToken<List<Pricelists>>(){}.getType();

        if ("User".equalsIgnoreCase(className))
            return new TypeToken<List<User>>(){}.getType();

        if ("Work".equalsIgnoreCase(className))
            return new TypeToken<List<Work>>(){}.getType();

        if ("Worksite".equalsIgnoreCase(className))
            return new TypeToken<List<Worksite>>(){}.getType();

        if ("Worksites".equalsIgnoreCase(className))
            return new TypeToken<List<Worksites>>(){}.getType();

        if ("Worktype".equalsIgnoreCase(className))
            return new TypeToken<List<Worktype>>(){}.getType();

        if ("Worktypes".equalsIgnoreCase(className))
            return new TypeToken<List<Worktypes>>(){}.getType();

        // For an unlisted class, Gson fills the list with generic values: JSON objects become maps
        // and numbers become Double, not instances of cls.
        return new TypeToken<List<Object>>(){}.getType();
    }

    /**
     * Uses the same name table as the list variant, so a new model class needs an entry in both
     * methods, or it silently falls through to Object.
     */
    public static Type getTypeForDeserialization(Class cls) {
        String className = cls.getSimpleName();

        if ("Breakdown".equalsIgnoreCase(className))
            return new TypeToken<Breakdown>(){}.getType();

        if ("Companies".equalsIgnoreCase(className))
            return new TypeToken<Companies>(){}.getType();

        if ("Company".equalsIgnoreCase(className))
            return new TypeToken<Company>(){}.getType();

        if ("CrushedStone".equalsIgnoreCase(className))
            return new TypeToken<CrushedStone>(){}.getType();

        if ("CrushedStones".equalsIgnoreCase(className))
            return new TypeToken<CrushedStones>(){}.getType();

        if ("District".equalsIgnoreCase(className))
            return new TypeToken<District>(){}.getType();

        if ("Districts".equalsIgnoreCase(className))
            return new TypeToken<Districts>(){}.getType();

        if ("ErrorObject".equalsIgnoreCase(className))
            return new TypeToken<ErrorObject>(){}.getType();

        if ("Foreman".equalsIgnoreCase(className))
            return new TypeToken<Foreman>(){}.getType();

        if ("Foremen".equalsIgnoreCase(className))
            return new TypeToken<Foremen>(){}.getType();

        if ("InlineResponse200".equalsIgnoreCase(className))
            return new TypeToken<InlineResponse200>(){}.getType();

        if ("Pricelist".equalsIgnoreCase(className))
            return new TypeToken<Pricelist>(){}.getType();

        if ("Pricelists".equalsIgnoreCase(className))
            return new TypeToken<Pricelists>(){}.getType();

        if ("User".equalsIgnoreCase(className))
            return new TypeToken<User>(){}.getType();

        if ("Work".equalsIgnoreCase(className))
            return new TypeToken<Work>(){}.getType();

        if ("Worksite".equalsIgnoreCase(className))
            return new TypeToken<Worksite>(){}.getType();

        if ("Worksites".equalsIgnoreCase(className))
            return new TypeToken<Worksites>(){}.getType();

        if ("Worktype".equalsIgnoreCase(className))
            return new TypeToken<Worktype>(){}.getType();

        if ("Worktypes".equalsIgnoreCase(className))
            return new TypeToken<Worktypes>(){}.getType();

        // With Object as the target, Gson returns maps, lists, strings, Double or Boolean instead
        // of the requested class, so a cast to cls at the call site fails.
        return new TypeToken<Object>(){}.getType();
    }
}
