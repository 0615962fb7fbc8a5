/*
 * Test-only stand-in for the Android framework's android.app.Application, which the app brings at
 * run time: just the onCreate that a rewritten BaseApplication calls through super.
 */
package android.app

class Application {

    void onCreate() {
    }
}
