// Stand-in for the engine's SWIG opaque pointer type SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t (a shared pointer to the ServerCommunicationAPI).
// The pointer is a handle of scarpedAPIJNI's handle table; wrap an object with new SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t(scarpedAPIJNI.newHandle(obj), false).
package de.jalmetix.scarpedAPI;

public class SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_SharedPtrT_ServerCommunicationAPI_const_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
