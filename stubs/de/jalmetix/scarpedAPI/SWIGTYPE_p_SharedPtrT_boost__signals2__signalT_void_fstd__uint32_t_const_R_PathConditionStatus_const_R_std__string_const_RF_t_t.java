// Stand-in for the engine's SWIG opaque pointer type SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t (a shared pointer to the path-condition signal (uint32 id, PathConditionStatus, text)).
// The pointer is a handle of scarpedAPIJNI's handle table; wrap an object with new SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t(scarpedAPIJNI.newHandle(obj), false).
package de.jalmetix.scarpedAPI;

public class SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_SharedPtrT_boost__signals2__signalT_void_fstd__uint32_t_const_R_PathConditionStatus_const_R_std__string_const_RF_t_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
