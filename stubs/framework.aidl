// Preprocessed AIDL declarations of the framework types that the app's AIDL files use
// (stand-in for the SDK's framework.aidl, which is not on this machine).
parcelable android.graphics.Bitmap;
