/*
 * Test-only stand-in for the app's dispatcher that a rewritten BaseApplication.onCreate calls: it
 * records each Application handed to dispatchOnCreate.
 */
package com.billy.cc.core.component.fakeapplication

import android.app.Application

class ApplicationLifeManager {

    private static final ApplicationLifeManager INSTANCE = new ApplicationLifeManager()

    final List<Application> created = []

    static ApplicationLifeManager getInstance() {
        return INSTANCE
    }

    void dispatchOnCreate(Application application) {
        created << application
    }
}
