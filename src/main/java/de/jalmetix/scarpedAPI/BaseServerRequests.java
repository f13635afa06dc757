/*
 * Java handle for a native server-request object reached through JNI. Each instance holds the
 * native address and a flag saying whether it must free that object. Every public method forwards
 * its arguments, together with that address, to a matching scarpedAPIJNI function. Synchronous
 * calls turn the returned native code into LoginResult, ActionResult, LoggedInState, ResetResult
 * or RegistrationResult through swigToEnum. The Async variants return nothing and hand their
 * XLContentRequestCallback to native code. Call delete when done, because Java gives no guarantee
 * about when finalization runs.
 */
package de.jalmetix.scarpedAPI;

public class BaseServerRequests {
  /**
   * Address of the native object; 0 means none or already released, and every method passes it to
   * native code without checking it.
   */
  private transient long swigCPtr;
  /**
   * True only while this wrapper is responsible for deleting the native object.
   */
  private transient boolean swigCMemOwn;
  
  /**
   * Wraps an existing native address; cMemoryOwn decides whether delete will free it, so pass
   * false for objects owned elsewhere.
   */
  protected BaseServerRequests(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Gives the raw address for passing to native code; a null wrapper maps to 0.
   */
  protected static long getCPtr(BaseServerRequests obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Runs delete when the garbage collector finalizes the wrapper, as a fallback for callers that
   * never called it themselves.
   */
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees the native object at most once. Ownership is cleared before the native delete and the
   * address is zeroed afterwards, so a second call, including the one from finalize, does nothing.
   * The method is synchronized so that an explicit call and finalization cannot both free the
   * object. A non-owning wrapper only forgets its address.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        scarpedAPIJNI.delete_BaseServerRequests(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Builds a new native object from the two shared-pointer handles and takes ownership of it, so
   * delete or finalization frees it.
   */
  public BaseServerRequests(SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t serverCommunicationApi, SWIGTYPE_p_SharedPtrT_ConfigurationAPI_t configurationApi) {
    this(scarpedAPIJNI.new_BaseServerRequests(SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t.getCPtr(serverCommunicationApi), SWIGTYPE_p_SharedPtrT_ConfigurationAPI_t.getCPtr(configurationApi)), true);
  }
  
  public String getHost() {
    return scarpedAPIJNI.BaseServerRequests_getHost(swigCPtr, this);
  }
  
  public String getHostName() {
    return scarpedAPIJNI.BaseServerRequests_getHostName(swigCPtr, this);
  }
  
  public String getCookiePath() {
    return scarpedAPIJNI.BaseServerRequests_getCookiePath(swigCPtr, this);
  }
  
  public LoginResult login(String username, String password) {
    // The native code comes back as an int, and swigToEnum maps it to the matching LoginResult
    // constant; the other synchronous calls use the same pattern with their own enum.
    return LoginResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_login(swigCPtr, this, username, password));
  }
  
  public LoginResult loginViaToken(String token) {
    return LoginResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_loginViaToken(swigCPtr, this, token));
  }
  
  public LoginResult loginViaFacebook(String myDolomitiToken) {
    return LoginResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_loginViaFacebook(swigCPtr, this, myDolomitiToken));
  }
  
  public LoginResult loginViaSession(String myDolomitiSessionName, String myDolomitiSessionId) {
    return LoginResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_loginViaSession(swigCPtr, this, myDolomitiSessionName, myDolomitiSessionId));
  }
  
  public LoginResult loginAsMyDolomitiUser(String username) {
    return LoginResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_loginAsMyDolomitiUser(swigCPtr, this, username));
  }
  
  /**
   * The overloads without the flag, here and for loggedIn, call separate native entry points
   * rather than forwarding a default value from Java, so the meaning of the omitted argument is
   * decided natively.
   */
  public ActionResult logout(boolean removeLocalContentFiles) {
    return ActionResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_logout__SWIG_0(swigCPtr, this, removeLocalContentFiles));
  }
  
  public ActionResult logout() {
    return ActionResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_logout__SWIG_1(swigCPtr, this));
  }
  
  public LoggedInState loggedIn(boolean async) {
    return LoggedInState.swigToEnum(scarpedAPIJNI.BaseServerRequests_loggedIn__SWIG_0(swigCPtr, this, async));
  }
  
  public LoggedInState loggedIn() {
    return LoggedInState.swigToEnum(scarpedAPIJNI.BaseServerRequests_loggedIn__SWIG_1(swigCPtr, this));
  }
  
  public ResetResult resetPasswordWithUsername(String username) {
    return ResetResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_resetPasswordWithUsername(swigCPtr, this, username));
  }
  
  public ResetResult resetPasswordWithMailAddress(String mailAddress) {
    return ResetResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_resetPasswordWithMailAddress(swigCPtr, this, mailAddress));
  }
  
  public ResetResult resetPasswordWithUsernameOrMailAddress(String username_or_mailAddress) {
    return ResetResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_resetPasswordWithUsernameOrMailAddress(swigCPtr, this, username_or_mailAddress));
  }
  
  /**
   * The three overloads drop lastName, then firstName as well, and each one goes to its own native
   * function.
   */
  public RegistrationResult registerUser(String userName, String password, String mailAddress, String firstName, String lastName) {
    return RegistrationResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_registerUser__SWIG_0(swigCPtr, this, userName, password, mailAddress, firstName, lastName));
  }
  
  public RegistrationResult registerUser(String userName, String password, String mailAddress, String firstName) {
    return RegistrationResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_registerUser__SWIG_1(swigCPtr, this, userName, password, mailAddress, firstName));
  }
  
  public RegistrationResult registerUser(String userName, String password, String mailAddress) {
    return RegistrationResult.swigToEnum(scarpedAPIJNI.BaseServerRequests_registerUser__SWIG_2(swigCPtr, this, userName, password, mailAddress));
  }
  
  /**
   * Returns without a result value; the outcome goes to callback, which is passed both as its
   * native address and as the Java object. The other Async methods follow the same pattern.
   */
  public void loginAsync(XLContentRequestCallback callback, String username, String password) {
    scarpedAPIJNI.BaseServerRequests_loginAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, username, password);
  }
  
  public void loginViaTokenAsync(XLContentRequestCallback callback, String token) {
    scarpedAPIJNI.BaseServerRequests_loginViaTokenAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, token);
  }
  
  public void loginViaFacebookAsync(XLContentRequestCallback callback, String myDolomitiToken) {
    scarpedAPIJNI.BaseServerRequests_loginViaFacebookAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, myDolomitiToken);
  }
  
  public void loginViaSessionAsync(XLContentRequestCallback callback, String myDolomitiSessionName, String myDolomitiSessionId) {
    scarpedAPIJNI.BaseServerRequests_loginViaSessionAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, myDolomitiSessionName, myDolomitiSessionId);
  }
  
  public void loginAsMyDolomitiUserAsync(XLContentRequestCallback callback, String username) {
    scarpedAPIJNI.BaseServerRequests_loginAsMyDolomitiUserAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, username);
  }
  
  public void logoutAsync(XLContentRequestCallback callback) {
    scarpedAPIJNI.BaseServerRequests_logoutAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback);
  }
  
  public void loggedInAsync(XLContentRequestCallback callback) {
    scarpedAPIJNI.BaseServerRequests_loggedInAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback);
  }
  
  public void resetPasswordWithUsernameAsync(XLContentRequestCallback callback, String username) {
    scarpedAPIJNI.BaseServerRequests_resetPasswordWithUsernameAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, username);
  }
  
  public void resetPasswordWithMailAddressAsync(XLContentRequestCallback callback, String mailAddress) {
    scarpedAPIJNI.BaseServerRequests_resetPasswordWithMailAddressAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, mailAddress);
  }
  
  public void resetPasswordWithUsernameOrMailAddressAsync(XLContentRequestCallback callback, String username_or_mailAddress) {
    scarpedAPIJNI.BaseServerRequests_resetPasswordWithUsernameOrMailAddressAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, username_or_mailAddress);
  }
  
  public void registerUserAsync(XLContentRequestCallback callback, String userName, String password, String mailAddress, String firstName, String lastName) {
    scarpedAPIJNI.BaseServerRequests_registerUserAsync__SWIG_0(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, userName, password, mailAddress, firstName, lastName);
  }
  
  public void registerUserAsync(XLContentRequestCallback callback, String userName, String password, String mailAddress, String firstName) {
    scarpedAPIJNI.BaseServerRequests_registerUserAsync__SWIG_1(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, userName, password, mailAddress, firstName);
  }
  
  public void registerUserAsync(XLContentRequestCallback callback, String userName, String password, String mailAddress) {
    scarpedAPIJNI.BaseServerRequests_registerUserAsync__SWIG_2(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback, userName, password, mailAddress);
  }
  
  public String getUserToken() {
    return scarpedAPIJNI.BaseServerRequests_getUserToken(swigCPtr, this);
  }
  
  public LoggedInState getLoggedInState() {
    return LoggedInState.swigToEnum(scarpedAPIJNI.BaseServerRequests_getLoggedInState(swigCPtr, this));
  }
  
  public String getLoggedInUsername() {
    return scarpedAPIJNI.BaseServerRequests_getLoggedInUsername(swigCPtr, this);
  }
  
  public String getLoggedInFirstName() {
    return scarpedAPIJNI.BaseServerRequests_getLoggedInFirstName(swigCPtr, this);
  }
  
  public String getLoggedInLastName() {
    return scarpedAPIJNI.BaseServerRequests_getLoggedInLastName(swigCPtr, this);
  }
  
  public String getLoggedInAddress() {
    return scarpedAPIJNI.BaseServerRequests_getLoggedInAddress(swigCPtr, this);
  }
  
  /**
   * Asynchronous counterpart of getLoggedInProfilePictureURL below; it delivers the address
   * through the callback instead of returning it.
   */
  public void getLoggedInProfilePictureURLAsync(XLContentRequestCallback callback) {
    scarpedAPIJNI.BaseServerRequests_getLoggedInProfilePictureURLAsync(swigCPtr, this, XLContentRequestCallback.getCPtr(callback), callback);
  }
  
  public String getLoggedInProfilePictureURL() {
    return scarpedAPIJNI.BaseServerRequests_getLoggedInProfilePictureURL(swigCPtr, this);
  }
  
  public long getLoggedInUID() {
    return scarpedAPIJNI.BaseServerRequests_getLoggedInUID(swigCPtr, this);
  }
  
  /**
   * Wraps the returned native object with ownership, so the new ChallengeStats frees it on delete;
   * getPromoRegions below does the same with its array.
   */
  public ChallengeStats getChallengeStats() {
    return new ChallengeStats(scarpedAPIJNI.BaseServerRequests_getChallengeStats(swigCPtr, this), true);
  }
  
  public boolean getPremium() {
    return scarpedAPIJNI.BaseServerRequests_getPremium(swigCPtr, this);
  }
  
  /**
   * Writes the premium flag into the native object; getPremium reads it back.
   */
  public void setPremium(boolean premium) {
    scarpedAPIJNI.BaseServerRequests_setPremium(swigCPtr, this, premium);
  }
  
  public StringTimestampPairArray getPromoRegions() {
    return new StringTimestampPairArray(scarpedAPIJNI.BaseServerRequests_getPromoRegions(swigCPtr, this), true);
  }

}
