/*
 * Wraps the SkiAmade server requests for account handling and weather data in static helpers. The
 * public entry points (register, login, resetPasswordWithUsernameOrMailAddress) check connectivity
 * and input, then hand off to one shared SkiAmadeLoginServerRequestUpdates instance. That instance
 * starts the async request and receives its result callback, which reports to the user, updates
 * stored preferences, calls onLoggedIn or onLoggedOut and forwards the result to ScarpedApp.
 * Logged-in user details sit in static fields and are written to preferences when stayLoggedIn is
 * set; loggedIn and startMLT reload them from there. Weather updates arrive on a registered
 * callback and are reposted to the main thread.
 */
package de.jalmetix.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMSkiAmadeLogin;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.ConfigurationAPI;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ServerCommunicationAPI;
import de.jalmetix.scarpedAPI.SkiAmadeServerRequests;
import de.jalmetix.scarpedAPI.SkiAmadeServerRequestsCallback;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.XLContentRequestCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some specific activities to hook into the SkiAmade server infrastructure
 */
public class SkiAmadeUtils extends XLContentRequestCallback {

    /**
     * Runs one account request at a time and handles its result. Each request method passes this
     * instance to skiAmadeServerRequests as the callback, so results come back to the matching
     * on...Result override below.
     */
    public static class SkiAmadeLoginServerRequestUpdates extends XLContentRequestCallback {
        /**
         * Acts as a busy flag. Each request method sets it before starting its async call, and
         * each result callback clears it first thing. A call made while it is set is silently
         * ignored. If a result never arrives, every later request on this instance stays blocked.
         */
        protected boolean accountProcessRunning;
        /**
         * Holds the last user name or mail address sent, so that onResetResult can insert it into
         * the "user does not exist" message. Only register, login and the two reset methods set
         * it; the Facebook login and logout leave the previous value in place.
         */
        private String account = "";

        public SkiAmadeLoginServerRequestUpdates() {
            accountProcessRunning = false;
        }

        public boolean accountProcessRunning() {
            return accountProcessRunning;
        }

        public void loggedIn() {
            if (!accountProcessRunning) {
                accountProcessRunning = true;
                // Goes through the same busy flag as the other requests, so it does nothing while
                // a login, registration, reset or logout is still pending.
                skiAmadeServerRequests.loggedInAsync(this);
            }
        }

        public void register(String userName, String pass, String email, String name, String lastName) {
            if (!accountProcessRunning) {
                accountProcessRunning = true;
                account = userName;
                // The caller passes the email as both userName and email, so the stored account
                // equals the email address.
                skiAmadeServerRequests.registerUserAsync(this, userName, pass, email, name, lastName);
            }
        }

        public void login(String userName, String pass) {
            if (!accountProcessRunning) {
                accountProcessRunning = true;
                account = userName;
                skiAmadeServerRequests.loginAsync(this, userName, pass);
            }
        }

        /**
         * Package-private and never sets account. A later reset failure message would therefore
         * still show whatever name an earlier request stored.
         */
        void loginViaFacebook(String accessToken) {
            if (!accountProcessRunning) {
                accountProcessRunning = true;
                skiAmadeServerRequests.loginViaFacebookAsync(this, accessToken);
            }
        }

        public void logout() {
            if (!accountProcessRunning) {
                accountProcessRunning = true;
                // The logout request is only started here, and multi live tracking is stopped
                // right away, before the server answers. Both steps are skipped if another account
                // process is already running.
                skiAmadeServerRequests.logoutAsync(this);
                //Stop multi live tracking
                ScarpedApp.stopMultiLiveTracking();
            }
        }

        public void resetPasswordWithUsername(String username) {
            if (!accountProcessRunning) {
                accountProcessRunning = true;
                account = username;
                skiAmadeServerRequests.resetPasswordWithUsernameAsync(this, username);
            }
        }

        /**
         * Same flow as resetPasswordWithUsername, but it calls the server variant that accepts
         * either a user name or a mail address.
         */
        public void resetPasswordWithUsernameOrMailAddress(String usernameOrMailAddress) {
            if (!accountProcessRunning) {
                accountProcessRunning = true;
                account = usernameOrMailAddress;
                skiAmadeServerRequests.resetPasswordWithUsernameOrMailAddressAsync(this, usernameOrMailAddress);
            }
        }

        @Override
        public void onRegistrationResult(RegistrationResult result) {
            // Clears the busy flag before any other step, so a new request can start even from
            // inside the message callback below.
            accountProcessRunning = false;
            // Only three results count as failures. Any other value, including ones not listed
            // here, takes the success branch.
            if (result == RegistrationResult.REGISTRATION_FAILURE) {
                scarpedApp.TrackEvent("Registration", "RegistrationFailed", null);
                CommonUtils.presentMessage(CommonUtils.translateString("RegistrationFailed"), CommonUtils.translateString("RegistrationFailedMessage"), false, null);
            } else if (result == RegistrationResult.EMAIL_ALREADY_IN_USE) {
                scarpedApp.TrackEvent("Registration", "RegistrationEmailAlreadyInUse", null);
                // The email case and the username case show the same text, so the user cannot tell
                // which of the two is taken.
                CommonUtils.presentMessage(CommonUtils.translateString("RegistrationUserOrMailNotAvailable"));
            } else if (result == RegistrationResult.USERNAME_ALREADY_IN_USE) {
                scarpedApp.TrackEvent("Registration", "RegistrationUsernameAlreadyInUse", null);
                CommonUtils.presentMessage(CommonUtils.translateString("RegistrationUserOrMailNotAvailable"));
            } else {
                scarpedApp.TrackEvent("Registration", "RegistrationSuccessful", null);
                // The switch back to the login views happens only once the success message calls
                // operationDone, not as soon as the result arrives.
                CommonUtils.presentMessage(CommonUtils.translateString("RegistrationSuccessful"), CommonUtils.translateString("RegistrationSuccessfulMessage"), false, new IOperationDone() {
                    @Override
                    public void operationDone() {
                        SkiAmadeUtils.onRegistrationSuccessful();
                    }
                });
            }

            // Forwarded to ScarpedApp for every result, after the local tracking and messaging.
            ScarpedApp.getInstance().onRegistrationResult(result);
        }

        @Override
        public void onLoginResult(LoginResult result) {
            accountProcessRunning = false;
            // On success, onLoggedIn copies the user data from skiAmadeServerRequests into the
            // static fields and may persist it. Only after that does ScarpedApp get notified
            // below.
            if (LoginResult.LOGIN_OKAY == result) {
                scarpedApp.TrackEvent("Login", "LoginOkay", null);
                SkiAmadeUtils.onLoggedIn();
            } else if (result == LoginResult.LOGIN_FAILURE) {
                //Failed to login
                scarpedApp.TrackEvent("Login", "LoginFailure", null);
                CommonUtils.presentMessage(CommonUtils.translateString("LogInFailed"));
            } else if (result == LoginResult.WRONG_USERNAME_PASSWORD_COMBINATION) {
                //Wrong username password combination.
                scarpedApp.TrackEvent("Login", "LoginWrongUsernamePasswordCombination", null);
                //Stored credentials are now invalid
                PreferenceKeys.remove(PreferenceKeys.LoginUsername);
                // Removing both stored credentials prevents a repeat attempt with the same
                // rejected pair. Other stored values, such as the token and UID, are left as they
                // are.
                PreferenceKeys.remove(PreferenceKeys.LoginPassword);
                CommonUtils.presentMessage(CommonUtils.translateString("LogInFailedWrongUsernamePW"));
            } else if (result == LoginResult.NOT_ACTIVATED_OR_BLOCKED) {
                scarpedApp.TrackEvent("Login", "LoginNotActivatedOrBlocked", null);
                CommonUtils.presentMessage(CommonUtils.translateString("LogInFailedBlockedOrNotActivated"));
            }

            // Results that match no branch show no message but are still forwarded here, and multi
            // live tracking is still restarted below.
            ScarpedApp.getInstance().onLoginResult(result);

            //Restart mlt on each login result
            ScarpedApp.restartMultiLiveTracking();
        }

        @Override
        public void onLogoutResult(ActionResult result) {
            accountProcessRunning = false;
            // Uses equals on the result, so the result is expected to be non-null.
            if (result.equals(ActionResult.ACTION_OKAY)) {
                scarpedApp.TrackEvent("Logout", "LogoutOkay", null);
                // The UID and username are removed here and again in onLoggedOut. LoginPassword is
                // removed only here.
                PreferenceKeys.remove(PreferenceKeys.LastLoggedInUID);
                PreferenceKeys.remove(PreferenceKeys.LoginUsername);
                PreferenceKeys.remove(PreferenceKeys.LoginPassword);
                SkiAmadeUtils.onLoggedOut();
            } else {
                scarpedApp.TrackEvent("Logout", "LogoutFailure", null);
            }

            // ScarpedApp is notified after onLoggedOut has already cleared the state and opened
            // the login screen.
            ScarpedApp.getInstance().onLogoutResult(result);
        }

        @Override
        public void onResetResult(ResetResult result) {
            accountProcessRunning = false;
            if (result == ResetResult.RESET_FAILURE) {
                scarpedApp.TrackEvent("PasswordReset", "ResetFailure", null);
                CommonUtils.presentMessage(CommonUtils.translateString("PasswordResetFailure"), true);
            } else if (result == ResetResult.USERNAME_OR_EMAIL_DONT_EXIST) {
                scarpedApp.TrackEvent("PasswordReset", "UsernameOrEmailDontExist", null);
                CommonUtils.presentMessage(String.format(CommonUtils.translateString("GenericUserDoesNotExist"), account), true);
            } else if (result == ResetResult.RESET_OKAY) {
                scarpedApp.TrackEvent("PasswordReset", "ResetOkay", null);
                CommonUtils.presentMessage(CommonUtils.translateString("PasswordResetSuccess"));
            }

            ScarpedApp.getInstance().onResetResult(result);
        }
    }

    /**
     * TAG for loggging purposes
     */
    private static final String TAG = SkiAmadeUtils.class.getName();

    /**
     * The static ScarpedApp
     */
    private static ScarpedApp scarpedApp = ScarpedApp.getInstance();

    /**
     * Preferences
     */
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(scarpedApp);

    /**
     * Static fields initialize in the order they are written. This field must stay above
     * skiAmadeServerRequests, which passes it into getSkiAmadeServerRequests; moving it below
     * would pass null.
     */
    public static final DynamicRegionsAPI dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();


    /**
     * All three API handles come from scarpedApp, which is initialized above them.
     */
    public static final ServerCommunicationAPI serverCommunicationAPI = scarpedApp.getScarpedApp().getServerCommunicationAPI();

    public static final ConfigurationAPI configurationAPI = scarpedApp.getScarpedApp().getConfigurationAPI();

    /**
     * SkiAmade server requests
     */
    public static final SkiAmadeServerRequests skiAmadeServerRequests = scarpedApp.getScarpedApp().getServerCommunicationAPI().getSkiAmadeServerRequests(dynamicRegionsAPI);

    /**
     * Helper class to do server requests updates
     */
    public static SkiAmadeWeatherServerRequestUpdates skiAmadeWeatherServerRequestUpdates = null;
    /**
     * Unlike the weather helper, this one is never registered as a callback. It only receives
     * results because each request passes it in directly.
     */
    public static SkiAmadeLoginServerRequestUpdates skiAmadeLoginServerRequestsUpdates = null;


    /**
     * This method has to be called to start this class. (Register the callbacks on the server requests)
     */
    public static void start() {
        // The null checks make start idempotent: repeated calls never register a second weather
        // callback or replace the login helper.
        if (skiAmadeWeatherServerRequestUpdates == null) {
            skiAmadeWeatherServerRequestUpdates = new SkiAmadeWeatherServerRequestUpdates();
            // Registering here is what routes onWeatherUpdatedForRegion calls into the helper, and
            // from there to ScarpedApp on the main thread.
            skiAmadeServerRequests.registerSkiAmadeServerRequestsCallback(skiAmadeWeatherServerRequestUpdates);
        }
        if (skiAmadeLoginServerRequestsUpdates == null) {
            skiAmadeLoginServerRequestsUpdates = new SkiAmadeLoginServerRequestUpdates();
        }
    }

    /**
     * SimpleDateFormat for dates
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * SimpleDateFormat for dates with time
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Called if weather data has been updated for a certain regionIndex.
     *
     * @param regionIndex the regionIndex
     */
    private static void onWeatherUpdatedForRegion(long regionIndex) {
        // Reached only through the weather helper's post, so it always runs on the main looper.
        ScarpedApp.getInstance().onWeatherUpdatedForRegion(regionIndex);
    }

    /**
     * Returns the weather data for the given regionIndex
     *
     * @param regionIndex the regionIndex
     * @return the weather data
     */
    public static SkiAmadeServerRequests.SkiAmadeCurrentWeatherData getWeatherData(long regionIndex) {
        // Passes the request straight through. Callers should check the result with
        // isValidWeatherData, since a null value or a placeholder date is possible.
        return skiAmadeServerRequests.getCurrentWeatherData(regionIndex);
    }

    /**
     * if the weather data is valid
     *
     * @param weatherData the weather data
     * @return true if the weather data is valid
     */
    public static boolean isValidWeatherData(SkiAmadeServerRequests.SkiAmadeCurrentWeatherData weatherData) {
        if (weatherData == null)
            return false;
        // Date.getYear returns the year minus 1900, so a value of 99 or more means 1999 or later.
        // A Date built from epoch millisecond 0 gives 70 and is treated as invalid.
        return weatherData.getDate().getYear() >= 99;
    }

    /**
     * Generates the image path for the weather icon
     *
     * @param weatherCode the weather code
     * @return the weather icon
     */
    public static String getWeatherIconPathForWeatherCode(int weatherCode) {
        // Negative codes are clamped, so -3 maps to "weather/icon_0.png" while 12 gives
        // "weather/icon_12.png", both under Utils.imagesDir.
        if (weatherCode < 0)
            weatherCode = 0;
        return Utils.imagesDir + "weather/icon_" + weatherCode + ".png";
    }

    /**
     * Returns a nicely formated date
     *
     * @param date the date
     * @return the formated date
     */
    public static String getFormatedDate(Date date) {
        // Pattern dd.MM.yyyy: two-digit day and month, then a four-digit year, separated by dots.
        return dateFormat.format(date);
    }

    /**
     * Same as getFormatedDate, with the time appended as 24-hour HH:mm.
     */
    public static String getFormatedDateTime(Date date) {
        return dateTimeFormat.format(date);
    }

    /**
     * Nice representation of a temperature
     *
     * @param temp the temperature
     * @return formated representation
     */
    public static String getFormatedTemperature(float temp) {
        // The int cast truncates toward zero: 3.9 becomes "3°" and -2.7 becomes "-2°".
        return String.valueOf((int) temp) + "°";
    }

    /**
     * Nice reprsentation of a snow height
     *
     * @param height the snow height
     * @return formated representation
     */
    public static String getFormatedSnowHeight(float height) {
        // Truncates like the temperature, so 45.9 becomes "45cm".
        return String.valueOf((int) height) + "cm";
    }

    /**
     * Login Registration
     */
    private static final Date lastLoggedInCheck = new Date(0);
    /**
     * Set by register and login so that later callbacks can reach the screen: onLoggedIn finishes
     * it, and onRegistrationSuccessful switches it back to the login views.
     */
    private static Activity loginActivity = null;
    private static String loggedInToken = null;
    /**
     * Compared against PreferenceKeys.LastLoggedInUID.defaultValue to tell whether a UID is known,
     * and reset to that default on logout.
     */
    private static long loggedInUID;
    private static String loggedInUsername = null;
    private static String loggedInAddress = null;
    private static String loggedInFirstName = null;
    private static String loggedInLastName = null;
    private static String loggedInProfilePictureURL = null;
    /**
     * Decides in onLoggedIn whether the fetched user data is also written to preferences. login
     * sets it before starting the request.
     */
    private static boolean stayLoggedIn = false;

    /**
     * Tries to register with the given data
     *
     * @param loginActivity        Login Activity
     * @param email                the email ... emails are single source of truth, username=email
     * @param password             the password
     * @param passwordConfirmation password confirmation
     * @param firstName            the first name
     * @param lastName             the last name
     */
    public static void register(Activity loginActivity, String email, String password, String passwordConfirmation, String firstName, String lastName) {
        // The offline check comes first, so no validation message appears while offline.
        if (!scarpedApp.isConnectionEstablished(false)) {
            CommonUtils.presentMessage(CommonUtils.translateString("cant_perform_action_while_offline"));
        } else {

            //make sure the helpers exist
            if (skiAmadeLoginServerRequestsUpdates == null)
                start();

            // Stored before validation, so even a rejected attempt replaces the activity that
            // later callbacks will use.
            SkiAmadeUtils.loginActivity = loginActivity;


            //email - username is the same
            if (email == null || email.isEmpty() || password == null || password.isEmpty() || passwordConfirmation == null || passwordConfirmation.isEmpty() || firstName == null || firstName.isEmpty() || lastName == null || lastName.isEmpty()) {
                CommonUtils.presentMessage(CommonUtils.translateString("registration_missing_parameter_message"));

            } else if (email == null || email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // Patterns.EMAIL_ADDRESS is the Android built-in address pattern, and the whole
                // string must match it.
                CommonUtils.presentMessage(CommonUtils.translateString("registration_invalid_email_message"));
            } else if (!password.equals(passwordConfirmation)) {
                CommonUtils.presentMessage(CommonUtils.translateString("registration_password_mismatch_message"));
            } else if (!isValidPassword(password)) {
                // See isValidPassword: at least eight characters, with a digit, a lowercase
                // letter, an uppercase letter and a symbol, and no whitespace.
                CommonUtils.presentMessage(CommonUtils.translateString("registration_password_not_secure"));
            } else {
                skiAmadeLoginServerRequestsUpdates.register(email, password, email, firstName, lastName);
            }
        }
    }

    /**
     * Tries to login the given parameters
     *
     * @param loginActivity Login Activity
     * @param username      the username
     * @param password      the password
     * @param stayLoggedIn  if you want to stay logged in =)
     */
    public static void login(Activity loginActivity, String username, String password, boolean stayLoggedIn) {
        // No input is checked here. Empty credentials go to the server, and the result arrives
        // through onLoginResult.
        if (!scarpedApp.isConnectionEstablished(false)) {
            CommonUtils.presentMessage(CommonUtils.translateString("cant_perform_action_while_offline"));
        } else {

            //make sure the helpers exist
            if (skiAmadeLoginServerRequestsUpdates == null)
                start();

            SkiAmadeUtils.loginActivity = loginActivity;
            // Must be set before the request, because onLoggedIn reads it when the async result
            // arrives.
            SkiAmadeUtils.stayLoggedIn = stayLoggedIn;
            skiAmadeLoginServerRequestsUpdates.login(username, password);
        }
    }

    /**
     * Shows a message if there is no connection.
     */
    public static void loggedInAsync() {
        // Only reports the offline state; it starts no server request itself.
        if (!scarpedApp.isConnectionEstablished(false)) {
            CommonUtils.presentMessage(CommonUtils.translateString("cant_perform_action_while_offline"));
        }
    }

    /**
     * Logs you out.
     */
    public static void logout() {
        // Needs the login helper to exist. Unlike the other entry points, this does not call
        // start, so start, register, login or a reset must have run first.
        skiAmadeLoginServerRequestsUpdates.logout();
    }

    /**
     * Resets the password with given username and mail address
     *
     * @param usernameOrMailAddress the user name that is used or the mail address
     */
    public static void resetPasswordWithUsernameOrMailAddress(String usernameOrMailAddress) {
        if (!scarpedApp.isConnectionEstablished(false)) {
            // The offline message here passes true as the second argument, like the reset result
            // messages.
            CommonUtils.presentMessage(CommonUtils.translateString("cant_perform_action_while_offline"), true);
        } else {

            //make sure the helpers exist
            if (skiAmadeLoginServerRequestsUpdates == null)
                start();

            if (usernameOrMailAddress == null || usernameOrMailAddress.isEmpty()) {
                // The null and empty case is caught first, so the email match in the next branch
                // always gets a non-null string.
                CommonUtils.presentMessage(CommonUtils.translateString("PasswordResetNoUsername"));
            } else if (usernameOrMailAddress == null || usernameOrMailAddress.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(usernameOrMailAddress).matches()) {
                // The input must be a full mail address, so a plain username is rejected here even
                // though the method accepts either.
                CommonUtils.presentMessage(CommonUtils.translateString("registration_invalid_email_message"));
            } else {
                skiAmadeLoginServerRequestsUpdates.resetPasswordWithUsernameOrMailAddress(usernameOrMailAddress);
            }
        }
    }

    /**
     * Checks the preferences if there is a stored value.
     */
    private static void checkPreferenceKeys() {
        // Every stored value is read before any field changes, then copied in only when it is
        // present.
        String token = PreferenceKeys.get(PreferenceKeys.LoginToken);
        long uid = PreferenceKeys.get(PreferenceKeys.LastLoggedInUID);
        String username = PreferenceKeys.get(PreferenceKeys.LoginUsername);
        String firstName = PreferenceKeys.get(PreferenceKeys.LoginFirstName);
        String lastName = PreferenceKeys.get(PreferenceKeys.LoginLastName);
        String address = PreferenceKeys.get(PreferenceKeys.LoginAddress);
        String profilePictureURL = PreferenceKeys.get(PreferenceKeys.LoginProfilePictureURL);

        // A missing or empty preference never clears a field. A session held only in memory, from
        // a login without stayLoggedIn, therefore survives this reload.
        if (token != null && !token.isEmpty()) {
            loggedInToken = token;
        }
        // Uses the key's default value as the "no UID stored" marker, the same value onLoggedOut
        // resets the field to.
        if (uid != PreferenceKeys.LastLoggedInUID.defaultValue) {
            loggedInUID = uid;
        }
        if (username != null && !username.isEmpty()) {
            loggedInUsername = username;
        }
        if (firstName != null && !firstName.isEmpty()) {
            loggedInFirstName = firstName;
        }
        if (lastName != null && !lastName.isEmpty()) {
            loggedInLastName = lastName;
        }
        if (address != null && !address.isEmpty()) {
            loggedInAddress = address;
        }
        if (profilePictureURL != null && !profilePictureURL.isEmpty()) {
            loggedInProfilePictureURL = profilePictureURL;
        }
    }

    /**
     * @return true if the user is logged in
     */
    public static boolean loggedIn() {

        checkPreferenceKeys();

        // Checks only the token. A username or UID without a token still counts as logged out.
        return loggedInToken != null && !loggedInToken.isEmpty();//Relevant data is stored in the preferences.
    }

    public static void onRegistrationSuccessful() {
        // Does nothing unless the stored activity is an RMSkiAmadeLogin, for example when it is
        // null or some other screen.
        if (loginActivity instanceof RMSkiAmadeLogin) {
            RMSkiAmadeLogin loginActivityView = (RMSkiAmadeLogin) loginActivity;
            loginActivityView.showLoginViews();
        }
    }

    public static void onLoggedIn() {

        // All details come from skiAmadeServerRequests, which holds the session after a successful
        // login response. They are set in memory whether or not stayLoggedIn is set.
        loggedInToken = skiAmadeServerRequests.getUserToken();
        loggedInUID = skiAmadeServerRequests.getLoggedInUID();
        loggedInUsername = skiAmadeServerRequests.getLoggedInUsername();
        loggedInAddress = skiAmadeServerRequests.getLoggedInAddress();
        loggedInFirstName = skiAmadeServerRequests.getLoggedInFirstName();
        loggedInLastName = skiAmadeServerRequests.getLoggedInLastName();
        loggedInProfilePictureURL = skiAmadeServerRequests.getLoggedInProfilePictureURL();

        // Without stayLoggedIn the details live only in the static fields, so they are lost when
        // the process ends.
        if (stayLoggedIn) {
            //write values to prefs for stay logged in
            PreferenceKeys.put(PreferenceKeys.LoginToken, loggedInToken);
            PreferenceKeys.put(PreferenceKeys.LastLoggedInUID, loggedInUID);
            PreferenceKeys.put(PreferenceKeys.LoginUsername, loggedInUsername);
            PreferenceKeys.put(PreferenceKeys.LoginAddress, loggedInAddress);
            PreferenceKeys.put(PreferenceKeys.LoginFirstName, loggedInFirstName);
            PreferenceKeys.put(PreferenceKeys.LoginLastName, loggedInLastName);
            PreferenceKeys.put(PreferenceKeys.LoginProfilePictureURL, loggedInProfilePictureURL);
        }

        if (loginActivity != null) {
            // Closes the screen passed to register or login once the login succeeds.
            loginActivity.finish();
        }
    }

    public static void onLoggedOut() {

        loggedInToken = null;
        // Uses the same default that checkPreferenceKeys and startMLT treat as "no UID".
        loggedInUID = PreferenceKeys.LastLoggedInUID.defaultValue;
        loggedInUsername = null;
        loggedInAddress = null;

        loggedInFirstName = null;
        loggedInLastName = null;
        loggedInProfilePictureURL = null;

        //Remove all preferenes
        PreferenceKeys.remove(PreferenceKeys.LoginToken);
        PreferenceKeys.remove(PreferenceKeys.LastLoggedInUID);
        PreferenceKeys.remove(PreferenceKeys.LoginUsername);
        PreferenceKeys.remove(PreferenceKeys.LoginFirstName);
        PreferenceKeys.remove(PreferenceKeys.LoginLastName);
        PreferenceKeys.remove(PreferenceKeys.LoginAddress);
        PreferenceKeys.remove(PreferenceKeys.LoginProfilePictureURL);


        // Assumes an activity is in the foreground. The login screen is opened first and the
        // current one is finished after that, so some screen stays visible.
        RMActivity activeActivity = RMActivity.getForegroundActivity();

        activeActivity.actionOpenLogin(null);
        activeActivity.finish();
    }

    /**
     * Getter Logged in Details
     */
    public static String getLoggedInUsername() {
        return loggedInUsername;
    }

    public static String getLoggedInAddress() {
        return loggedInAddress;
    }

    public static String getLoggedInFirstName() {
        return loggedInFirstName;
    }

    public static String getLoggedInLastName() {
        return loggedInLastName;
    }

    public static String getLoggedInProfilePictureURL() {
        return loggedInProfilePictureURL;
    }

    /**
     * Loads the Username and Picture of the logged in user.
     *
     * @param usernameView TextView for the Username
     * @param pictureView  The image view for the profile pic.
     */
    public static void loadUserNameAndPhoto(TextView usernameView, ImageView pictureView) {

        // The dummy image serves as the fallback for a logged-in user without a picture and as the
        // image when no one is logged in.
        String dummyImagePath = Utils.getImagesDir() + "account_image_dummy.png";
        // loggedIn reloads the fields from preferences first, so the getters below return the
        // stored values.
        if (loggedIn()) {
            // Load the logged in users picture.
            Utils.loadImagePath(pictureView, SkiAmadeUtils.getLoggedInProfilePictureURL(), dummyImagePath);
            // Logged in user name.
            Utils.setTextWithNullCheck(usernameView, SkiAmadeUtils.getLoggedInFirstName() + " " + SkiAmadeUtils.getLoggedInLastName());
        } else {
            // Not logged in
            Utils.loadImagePath(pictureView, dummyImagePath);
            Utils.setTextWithNullCheck(usernameView, CommonUtils.translateString("NotLoggedIn"));
        }

    }

    /**
     * PASSWORD POLICIES
     */
    /**
     * Returns true if the password is valid.
     *
     * @param password the password
     * @return true if the password is valid
     */
    public static boolean isValidPassword(String password) {
        // Calls length directly, so a null password throws. register checks for empty input before
        // it calls this.
        if (password.length() < 8)
            return false;

        // The lookaheads require a digit, a lowercase letter, an uppercase letter and a
        // non-alphanumeric character, and forbid whitespace, within at least eight characters.
        // "Abcdef1!" passes, "abcdef1!" fails for lack of an uppercase letter, and "Abc def1!"
        // fails because of the space.
        String patternString = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[^a-zA-Z0-9])(?=\\S+$).{8,}$";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Multi Live Tracking
     */
    public static void startMLT(TrackManagerAPI trackManagerAPI) {
        // Reloads from preferences first, so a stored session can start tracking right after an
        // app restart.
        checkPreferenceKeys();
        // Both a token and a real UID are needed. If either is missing, tracking is not started
        // and the location update request is skipped.
        if (loggedInToken != null && !loggedInToken.isEmpty() && loggedInUID != PreferenceKeys.LastLoggedInUID.defaultValue) {
            trackManagerAPI.startMultiLiveTracking(loggedInUID, loggedInToken);

            //We need new mlt locations.
            ScarpedApp.getInstance().updateMLTLocationRequests();
        }
    }


    /**
     * Helper Class to do register to the onWeatherUpdatedForRegion callback
     */
    private static class SkiAmadeWeatherServerRequestUpdates extends SkiAmadeServerRequestsCallback {

        /**
         * Bound to the application's main looper in the constructor, so it delivers to the UI
         * thread whichever thread creates it.
         */
        private Handler uiHandler;

        SkiAmadeWeatherServerRequestUpdates() {
            uiHandler = new Handler(ScarpedApp.getInstance().getMainLooper());
        }

        @Override
        public void onWeatherUpdatedForRegion(final long index) {
            // Server callbacks may arrive off the main thread. Posting moves the ScarpedApp
            // notification onto the UI thread, and index is final so the Runnable can capture it.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    SkiAmadeUtils.onWeatherUpdatedForRegion(index);
                }
            });
        }
    }
}
