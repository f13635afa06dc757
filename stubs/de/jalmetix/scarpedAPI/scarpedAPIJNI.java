// Stand-in for the engine's SWIG JNI class. The native engine can't be had, so these are plain static Java
// methods over a handle table (handle -> Java object) instead of native calls. Only the two present proxies
// (BaseServerRequests, BerchtesgadenServerRequests) call them; each call looks up the Java object behind the
// handle (a ServerRequestsImpl, a BerchtesgadenServerRequestsImpl, or an event holder) and calls it.
package de.jalmetix.scarpedAPI;

import java.util.HashMap;
import java.util.IdentityHashMap;

public class scarpedAPIJNI {

  private static final HashMap<Long, Object> objects = new HashMap<>();
  private static final IdentityHashMap<Object, Long> handles = new IdentityHashMap<>();
  private static long nextHandle = 1;

  /** The handle of o (the same object always gets the same handle); 0 for null. */
  public static synchronized long newHandle(Object o) {
    if (o == null) {
      return 0;
    }
    Long h = handles.get(o);
    if (h == null) {
      h = nextHandle++;
      handles.put(o, h);
      objects.put(h, o);
    }
    return h;
  }

  /** The object behind handle h; null for 0 or a deleted handle. */
  public static synchronized Object getObject(long h) {
    return objects.get(h);
  }

  /**
   * Unlike a SWIG delete function, which frees the C++ object, this only drops the handle from
   * both maps. The Java object stays alive while anything else refers to it, and later calls with
   * this handle get null from getObject.
   */
  public static synchronized void deleteHandle(long h) {
    Object o = objects.remove(h);
    if (o != null) {
      handles.remove(o);
    }
  }

  private static ServerRequestsImpl impl(long h) {
    return (ServerRequestsImpl) getObject(h);
  }

  private static BerchtesgadenServerRequestsImpl bgImpl(long h) {
    return (BerchtesgadenServerRequestsImpl) getObject(h);
  }

  /** What a BerchtesgadenServerRequests.Event holds. */
  private static final class EventData {
    String title;
    String description;
    BSREventDateArray dates;
  }

  /** What a BerchtesgadenServerRequests.Event.Date holds. */
  private static final class EventDateData {
    java.util.Date startDateTimeLocal;
    java.util.Date endDateTimeLocal;
  }

  // BaseServerRequests

  public static long new_BaseServerRequests(long jarg1, long jarg2) {
    return newHandle(new ServerRequestsImpl((ServerCommunicationAPI) getObject(jarg1), (ConfigurationAPI) getObject(jarg2)));
  }

  public static void delete_BaseServerRequests(long jarg1) {
    deleteHandle(jarg1);
  }

  public static String BaseServerRequests_getHost(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getHost();
  }

  public static String BaseServerRequests_getHostName(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getHostName();
  }

  public static String BaseServerRequests_getCookiePath(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getCookiePath();
  }

  public static String BaseServerRequests_getUserToken(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getUserToken();
  }

  public static String BaseServerRequests_getLoggedInUsername(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getLoggedInUsername();
  }

  public static String BaseServerRequests_getLoggedInFirstName(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getLoggedInFirstName();
  }

  public static String BaseServerRequests_getLoggedInLastName(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getLoggedInLastName();
  }

  public static String BaseServerRequests_getLoggedInAddress(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getLoggedInAddress();
  }

  public static String BaseServerRequests_getLoggedInProfilePictureURL(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getLoggedInProfilePictureURL();
  }

  public static int BaseServerRequests_login(long jarg1, BaseServerRequests jarg1_, String s0, String s1) {
    return impl(jarg1).login(s0, s1).swigValue();
  }

  public static int BaseServerRequests_loginViaToken(long jarg1, BaseServerRequests jarg1_, String s0) {
    return impl(jarg1).loginViaToken(s0).swigValue();
  }

  public static int BaseServerRequests_loginViaFacebook(long jarg1, BaseServerRequests jarg1_, String s0) {
    return impl(jarg1).loginViaFacebook(s0).swigValue();
  }

  public static int BaseServerRequests_loginViaSession(long jarg1, BaseServerRequests jarg1_, String s0, String s1) {
    return impl(jarg1).loginViaSession(s0, s1).swigValue();
  }

  public static int BaseServerRequests_loginAsMyDolomitiUser(long jarg1, BaseServerRequests jarg1_, String s0) {
    return impl(jarg1).loginAsMyDolomitiUser(s0).swigValue();
  }

  public static int BaseServerRequests_resetPasswordWithUsername(long jarg1, BaseServerRequests jarg1_, String s0) {
    return impl(jarg1).resetPasswordWithUsername(s0).swigValue();
  }

  public static int BaseServerRequests_resetPasswordWithMailAddress(long jarg1, BaseServerRequests jarg1_, String s0) {
    return impl(jarg1).resetPasswordWithMailAddress(s0).swigValue();
  }

  public static int BaseServerRequests_resetPasswordWithUsernameOrMailAddress(long jarg1, BaseServerRequests jarg1_, String s0) {
    return impl(jarg1).resetPasswordWithUsernameOrMailAddress(s0).swigValue();
  }

  public static int BaseServerRequests_registerUser__SWIG_0(long jarg1, BaseServerRequests jarg1_, String s0, String s1, String s2, String s3, String s4) {
    return impl(jarg1).registerUser(s0, s1, s2, s3, s4).swigValue();
  }

  public static int BaseServerRequests_registerUser__SWIG_1(long jarg1, BaseServerRequests jarg1_, String s0, String s1, String s2, String s3) {
    return impl(jarg1).registerUser(s0, s1, s2, s3).swigValue();
  }

  public static int BaseServerRequests_registerUser__SWIG_2(long jarg1, BaseServerRequests jarg1_, String s0, String s1, String s2) {
    return impl(jarg1).registerUser(s0, s1, s2).swigValue();
  }

  public static int BaseServerRequests_logout__SWIG_0(long jarg1, BaseServerRequests jarg1_, boolean removeLocalContentFiles) {
    return impl(jarg1).logout(removeLocalContentFiles).swigValue();
  }

  public static int BaseServerRequests_logout__SWIG_1(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).logout().swigValue();
  }

  public static int BaseServerRequests_loggedIn__SWIG_0(long jarg1, BaseServerRequests jarg1_, boolean async) {
    return impl(jarg1).loggedIn(async).swigValue();
  }

  public static int BaseServerRequests_loggedIn__SWIG_1(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).loggedIn().swigValue();
  }

  public static int BaseServerRequests_getLoggedInState(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getLoggedInState().swigValue();
  }

  public static void BaseServerRequests_loginAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0, String s1) {
    impl(jarg1).loginAsync(callback, s0, s1);
  }

  public static void BaseServerRequests_loginViaTokenAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0) {
    impl(jarg1).loginViaTokenAsync(callback, s0);
  }

  public static void BaseServerRequests_loginViaFacebookAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0) {
    impl(jarg1).loginViaFacebookAsync(callback, s0);
  }

  public static void BaseServerRequests_loginViaSessionAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0, String s1) {
    impl(jarg1).loginViaSessionAsync(callback, s0, s1);
  }

  public static void BaseServerRequests_loginAsMyDolomitiUserAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0) {
    impl(jarg1).loginAsMyDolomitiUserAsync(callback, s0);
  }

  public static void BaseServerRequests_logoutAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback) {
    impl(jarg1).logoutAsync(callback);
  }

  public static void BaseServerRequests_loggedInAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback) {
    impl(jarg1).loggedInAsync(callback);
  }

  public static void BaseServerRequests_resetPasswordWithUsernameAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0) {
    impl(jarg1).resetPasswordWithUsernameAsync(callback, s0);
  }

  public static void BaseServerRequests_resetPasswordWithMailAddressAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0) {
    impl(jarg1).resetPasswordWithMailAddressAsync(callback, s0);
  }

  public static void BaseServerRequests_resetPasswordWithUsernameOrMailAddressAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0) {
    impl(jarg1).resetPasswordWithUsernameOrMailAddressAsync(callback, s0);
  }

  public static void BaseServerRequests_registerUserAsync__SWIG_0(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0, String s1, String s2, String s3, String s4) {
    impl(jarg1).registerUserAsync(callback, s0, s1, s2, s3, s4);
  }

  public static void BaseServerRequests_registerUserAsync__SWIG_1(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0, String s1, String s2, String s3) {
    impl(jarg1).registerUserAsync(callback, s0, s1, s2, s3);
  }

  public static void BaseServerRequests_registerUserAsync__SWIG_2(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback, String s0, String s1, String s2) {
    impl(jarg1).registerUserAsync(callback, s0, s1, s2);
  }

  public static void BaseServerRequests_getLoggedInProfilePictureURLAsync(long jarg1, BaseServerRequests jarg1_, long jarg2, XLContentRequestCallback callback) {
    impl(jarg1).getLoggedInProfilePictureURLAsync(callback);
  }

  public static long BaseServerRequests_getLoggedInUID(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getLoggedInUID();
  }

  public static long BaseServerRequests_getChallengeStats(long jarg1, BaseServerRequests jarg1_) {
    return newHandle(impl(jarg1).getChallengeStats());
  }

  public static boolean BaseServerRequests_getPremium(long jarg1, BaseServerRequests jarg1_) {
    return impl(jarg1).getPremium();
  }

  public static void BaseServerRequests_setPremium(long jarg1, BaseServerRequests jarg1_, boolean premium) {
    impl(jarg1).setPremium(premium);
  }

  public static long BaseServerRequests_getPromoRegions(long jarg1, BaseServerRequests jarg1_) {
    return newHandle(impl(jarg1).getPromoRegions());
  }
  // BerchtesgadenServerRequests

  public static long new_BerchtesgadenServerRequests(long jarg1, long jarg2) {
    return newHandle(new BerchtesgadenServerRequestsImpl((ConfigurationAPI) getObject(jarg1), getObject(jarg2)));
  }

  public static void delete_BerchtesgadenServerRequests(long jarg1) {
    deleteHandle(jarg1);
  }

  public static long BerchtesgadenServerRequests_getEvents(long jarg1, BerchtesgadenServerRequests jarg1_) {
    return newHandle(bgImpl(jarg1).getEvents());
  }

  public static void BerchtesgadenServerRequests_registerBerchtesgadenServerRequestsCallback(long jarg1, BerchtesgadenServerRequests jarg1_, long jarg2, BerchtesgadenServerRequestsCallback callback) {
    bgImpl(jarg1).registerBerchtesgadenServerRequestsCallback(callback);
  }

  public static java.util.Date BerchtesgadenServerRequests_getPathConditionsLastUpdate(long jarg1, BerchtesgadenServerRequests jarg1_) {
    return bgImpl(jarg1).getPathConditionsLastUpdate();
  }

  public static void BerchtesgadenServerRequests_triggerPathConditionsUpdate(long jarg1, BerchtesgadenServerRequests jarg1_) {
    bgImpl(jarg1).triggerPathConditionsUpdate();
  }

  // BerchtesgadenServerRequests.Event

  public static long new_BerchtesgadenServerRequests_Event() {
    return newHandle(new EventData());
  }

  public static void delete_BerchtesgadenServerRequests_Event(long jarg1) {
    deleteHandle(jarg1);
  }

  public static void BerchtesgadenServerRequests_Event_title_set(long jarg1, BerchtesgadenServerRequests.Event jarg1_, String jarg2) {
    ((EventData) getObject(jarg1)).title = jarg2;
  }

  public static String BerchtesgadenServerRequests_Event_title_get(long jarg1, BerchtesgadenServerRequests.Event jarg1_) {
    return ((EventData) getObject(jarg1)).title;
  }

  public static void BerchtesgadenServerRequests_Event_description_set(long jarg1, BerchtesgadenServerRequests.Event jarg1_, String jarg2) {
    ((EventData) getObject(jarg1)).description = jarg2;
  }

  public static String BerchtesgadenServerRequests_Event_description_get(long jarg1, BerchtesgadenServerRequests.Event jarg1_) {
    return ((EventData) getObject(jarg1)).description;
  }

  /**
   * A SWIG setter for a member of class type copies the value into the struct. This one ignores
   * the pointer jarg2 and keeps the caller's proxy object itself, so the event shares that object
   * with the caller instead of holding its own copy.
   */
  public static void BerchtesgadenServerRequests_Event_dates_set(long jarg1, BerchtesgadenServerRequests.Event jarg1_, long jarg2, BSREventDateArray jarg2_) {
    ((EventData) getObject(jarg1)).dates = jarg2_;
  }

  public static long BerchtesgadenServerRequests_Event_dates_get(long jarg1, BerchtesgadenServerRequests.Event jarg1_) {
    // Until dates_set has run, the field is null and this returns handle 0. A SWIG getter of a
    // struct member instead gives the address of that member, which always exists.
    return newHandle(((EventData) getObject(jarg1)).dates);
  }

  // BerchtesgadenServerRequests.Event.Date

  public static long new_BerchtesgadenServerRequests_Event_Date() {
    return newHandle(new EventDateData());
  }

  public static void delete_BerchtesgadenServerRequests_Event_Date(long jarg1) {
    deleteHandle(jarg1);
  }

  public static void BerchtesgadenServerRequests_Event_Date_startDateTimeLocal_set(long jarg1, BerchtesgadenServerRequests.Event.Date jarg1_, java.util.Date jarg2) {
    ((EventDateData) getObject(jarg1)).startDateTimeLocal = jarg2;
  }

  public static java.util.Date BerchtesgadenServerRequests_Event_Date_startDateTimeLocal_get(long jarg1, BerchtesgadenServerRequests.Event.Date jarg1_) {
    return ((EventDateData) getObject(jarg1)).startDateTimeLocal;
  }

  public static void BerchtesgadenServerRequests_Event_Date_endDateTimeLocal_set(long jarg1, BerchtesgadenServerRequests.Event.Date jarg1_, java.util.Date jarg2) {
    ((EventDateData) getObject(jarg1)).endDateTimeLocal = jarg2;
  }

  public static java.util.Date BerchtesgadenServerRequests_Event_Date_endDateTimeLocal_get(long jarg1, BerchtesgadenServerRequests.Event.Date jarg1_) {
    return ((EventDateData) getObject(jarg1)).endDateTimeLocal;
  }
}
