package com.billy.android.register

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The plug-in's start, applied by its id com.billy.android.register after com.android.application:
 * it hands ApplicationTransform to the Android Gradle Plugin, which runs it in every variant's build.
 */
class RegisterPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.android.registerTransform(new ApplicationTransform(project))
    }
}
