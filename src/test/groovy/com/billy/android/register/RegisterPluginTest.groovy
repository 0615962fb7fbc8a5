package com.billy.android.register

import com.android.build.gradle.internal.pipeline.TransformManager
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class RegisterPluginTest {

    /** A project as a user's build.gradle makes it: the Android application plug-in, then this one by its id. */
    static Project androidProject() {
        Project project = ProjectBuilder.builder().build()
        project.apply(plugin: 'com.android.application')
        project.apply(plugin: 'com.billy.android.register')
        return project
    }

    @Test
    void applyingThePluginByItsIdRegistersTheTransform() {
        def transforms = androidProject().android.transforms
        assert transforms.size() == 1
        assert transforms[0].name == 'applicationTransform'
        assert transforms[0].scopes == TransformManager.SCOPE_FULL_PROJECT
        assert transforms[0].inputTypes == TransformManager.CONTENT_CLASS
    }
}
