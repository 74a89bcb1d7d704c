/* Stand-in for the game's native module MikaCybertron, which is not part of this project.
 * It only has to load, so that Injection.Start can call System.loadLibrary("MikaCybertron"). */

#define JNI_VERSION_1_6 0x00010006

/* JNI_OnLoad answers the JNI version it needs. */
int JNI_OnLoad(void *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
