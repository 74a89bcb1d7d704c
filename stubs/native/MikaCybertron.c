/* Stand-in for the game's native module MikaCybertron, which is not part of this project.
 * It only has to load, so that Injection.Start can call System.loadLibrary("MikaCybertron"). */

/* JNI_OnLoad answers the JNI version it needs: JNI_VERSION_1_6. */
int JNI_OnLoad(void *vm, void *reserved) {
    return 0x00010006;
}
