package com.example.alexhorror;

/** Outcome of a controller action; reason names why it failed. */
public final class ControllerResult {
   public final boolean success;
   public final String reason;

   private ControllerResult(boolean success, String reason) {
      this.success = success;
      this.reason = reason;
   }

   public static ControllerResult success() {
      // A success also carries a reason, so log lines read "OK" instead of a blank.
      return new ControllerResult(true, "OK");
   }

   public static ControllerResult failure(String reason) {
      return new ControllerResult(false, reason);
   }
}
