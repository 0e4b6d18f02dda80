package fi.dallatra.ape;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.dallatra.rahtiape";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 245;
  public static final String VERSION_NAME = "1.245";
  // Field from build type: release
  public static final String SERVER_ONE_ADDRESS_ONE = "node1.example";
  // Field from build type: release
  public static final String SERVER_ONE_ADDRESS_TWO = "node2.example";
  // Field from build type: release
  public static final int SERVER_ONE_PORT = 6666;
  // Field from build type: release
  public static final String SERVER_TWO_ADDRESS_ONE = "node1.example";
  // Field from build type: release
  public static final int SERVER_TWO_PORT = 6668;
  // Field from build type: release
  public static final String URL_GET_DRIVER_REPORT = "https://portal-a.example/ajax/Android/getDriverReport.php";
  // Field from build type: release
  public static final String URL_GET_FIRST_TRIP_INFO = "https://portal-b.example/ajax/AndroidAPE/getFirstTripInfo.php";
  // Field from build type: release
  public static final String URL_GET_OPEN_CARGOBOOKS = "https://portal-b.example/ajax/AndroidAPE/getOpenCargobooks.php";
  // Field from build type: release
  public static final String URL_GET_SHIFTREPORT = "https://portal-a.example/ajax/Android/getShiftReport.php";
  // Field from build type: release
  public static final String URL_GET_VERSION = "https://portal-b.example/ajax/AndroidAPE/getVersion.php";
  // Field from build type: release
  public static final String URL_KPN_GET_TEMP_STORAGES = "https://portal-a.example/ajax/Android/getTempStorages.php";
  // Field from build type: release
  public static final String URL_KPN_GET_VEHICLETYPES = "https://192.168.10.35/kpn/ajax/Android/getVehicleTypes.php";
  // Field from build type: release
  public static final String URL_KPN_SET_TEMP_STORAGE_STATE = "https://portal-a.example/ajax/Android/setTempStorageState.php";
  // Field from build type: release
  public static final String URL_PREFIX_CARGO = "https://portal-a.example/ajax/Android/";
  // Field from build type: release
  public static final String URL_PREFIX_PEAB = "https://portal-b.example/ajax/AndroidAPE/";
  // Field from build type: release
  public static final String URL_SEND_SHIFT_INFO = "https://portal-b.example/ajax/AndroidAPE/sendShiftInfo.php";
}
