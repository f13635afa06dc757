/*
 * Java handles for a native object that supplies an event list and path-condition data, and for
 * its nested native Event and Event.Date structures. Each class keeps a native address plus an
 * ownership flag, forwards every call to scarpedAPIJNI, and frees the native side at most once in
 * delete. getEvents returns an array the Java wrapper owns, while Event.getDates returns a
 * non-owning view of an event's dates.
 */
package de.jalmetix.scarpedAPI;

public class BerchtesgadenServerRequests {
  /**
   * Native address, zeroed by delete; ownership is tracked by the flag below, exactly as in the
   * nested classes.
   */
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  protected BerchtesgadenServerRequests(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(BerchtesgadenServerRequests obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        scarpedAPIJNI.delete_BerchtesgadenServerRequests(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Builds the native object from a configuration handle and a signal handle whose slots receive a
   * 32-bit value, a PathConditionStatus and a string; this wrapper owns the result.
   */
  public BerchtesgadenServerRequests(SWIGTYPE_p_SharedPtrT_ConfigurationAPI_t configurationApi, SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t pathConditionsSignal) {
    this(scarpedAPIJNI.new_BerchtesgadenServerRequests(SWIGTYPE_p_SharedPtrT_ConfigurationAPI_t.getCPtr(configurationApi), SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t.getCPtr(pathConditionsSignal)), true);
  }
  
  /**
   * Each call wraps the returned native array with ownership, giving a separate Java object that
   * its own delete frees.
   */
  public BSREventArray getEvents() {
    return new BSREventArray(scarpedAPIJNI.BerchtesgadenServerRequests_getEvents(swigCPtr, this), true);
  }
  
  /**
   * Passes the callback to native code both as its native address and as the Java object.
   */
  public void registerBerchtesgadenServerRequestsCallback(BerchtesgadenServerRequestsCallback callback) {
    scarpedAPIJNI.BerchtesgadenServerRequests_registerBerchtesgadenServerRequestsCallback(swigCPtr, this, BerchtesgadenServerRequestsCallback.getCPtr(callback), callback);
  }
  
  /**
   * Native code returns a java.util.Date directly, without a wrapper object.
   */
  public java.util.Date getPathConditionsLastUpdate() {
    return scarpedAPIJNI.BerchtesgadenServerRequests_getPathConditionsLastUpdate(swigCPtr, this);
  }
  
  public void triggerPathConditionsUpdate() {
    scarpedAPIJNI.BerchtesgadenServerRequests_triggerPathConditionsUpdate(swigCPtr, this);
  }
  
  
  public static class Event {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;
    
    protected Event(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }
    
    protected static long getCPtr(Event obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }
    
    protected void finalize() {
      delete();
    }
    
    /**
     * Same release-once rule as the outer class: ownership is dropped before the native delete and
     * the address is zeroed, so repeated calls are harmless.
     */
    public synchronized void delete() {
      if(swigCPtr != 0) {
        if(swigCMemOwn) {
          swigCMemOwn = false;
          scarpedAPIJNI.delete_BerchtesgadenServerRequests_Event(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
    
    public void setTitle(String value) {
      scarpedAPIJNI.BerchtesgadenServerRequests_Event_title_set(swigCPtr, this, value);
    }
    
    public String getTitle() {
      return scarpedAPIJNI.BerchtesgadenServerRequests_Event_title_get(swigCPtr, this);
    }
    
    public void setDescription(String value) {
      scarpedAPIJNI.BerchtesgadenServerRequests_Event_description_set(swigCPtr, this, value);
    }
    
    public String getDescription() {
      return scarpedAPIJNI.BerchtesgadenServerRequests_Event_description_get(swigCPtr, this);
    }
    
    /**
     * Passes only the native address of value; a null array goes down as 0.
     */
    public void setDates(BSREventDateArray value) {
      scarpedAPIJNI.BerchtesgadenServerRequests_Event_dates_set(swigCPtr, this, BSREventDateArray.getCPtr(value), value);
    }
    
    /**
     * Wraps the dates without ownership, so deleting the returned array frees nothing; a native
     * address of 0 gives null.
     */
    public BSREventDateArray getDates() {
      long cPtr = scarpedAPIJNI.BerchtesgadenServerRequests_Event_dates_get(swigCPtr, this);
      return (cPtr == 0) ? null : new BSREventDateArray(cPtr, false);
    }
    
    /**
     * Creates a fresh native event that this wrapper owns.
     */
    public Event() {
      this(scarpedAPIJNI.new_BerchtesgadenServerRequests_Event(), true);
    }
    
    
    /**
     * Inside Event the nested name Date hides java.util.Date, which is why the time accessors
     * below spell out java.util.Date.
     */
    public static class Date {
      private transient long swigCPtr;
      protected transient boolean swigCMemOwn;
      
      protected Date(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
      }
      
      protected static long getCPtr(Date obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
      }
      
      protected void finalize() {
        delete();
      }
      
      public synchronized void delete() {
        if(swigCPtr != 0) {
          if(swigCMemOwn) {
            swigCMemOwn = false;
            scarpedAPIJNI.delete_BerchtesgadenServerRequests_Event_Date(swigCPtr);
          }
          swigCPtr = 0;
        }
      }
      
      /**
       * Start and end times are read and written as java.util.Date objects through JNI.
       */
      public void setStartDateTimeLocal(java.util.Date value) {
        scarpedAPIJNI.BerchtesgadenServerRequests_Event_Date_startDateTimeLocal_set(swigCPtr, this, value);
      }
      
      public java.util.Date getStartDateTimeLocal() {
        return scarpedAPIJNI.BerchtesgadenServerRequests_Event_Date_startDateTimeLocal_get(swigCPtr, this);
      }
      
      public void setEndDateTimeLocal(java.util.Date value) {
        scarpedAPIJNI.BerchtesgadenServerRequests_Event_Date_endDateTimeLocal_set(swigCPtr, this, value);
      }
      
      public java.util.Date getEndDateTimeLocal() {
        return scarpedAPIJNI.BerchtesgadenServerRequests_Event_Date_endDateTimeLocal_get(swigCPtr, this);
      }
      
      /**
       * Creates a fresh native date entry owned by this wrapper.
       */
      public Date() {
        this(scarpedAPIJNI.new_BerchtesgadenServerRequests_Event_Date(), true);
      }
      
    }

  }

}
