/*
 * Checks that applying the plug-in by its id registers exactly one transform, named
 * applicationTransform, over all class content of the full project.
 */
package com.billy.android.register

import com.android.build.gradle.internal.pipeline.TransformManager
import org.junit.Test

class RegisterPluginTest {

    @Test
    void applyingThePluginByItsIdRegistersTheTransform() {
        def transforms = TransformExample.androidProject().android.transforms
        assert transforms.size() == 1
        assert transforms[0].name == 'applicationTransform'
        assert transforms[0].scopes == TransformManager.SCOPE_FULL_PROJECT
        assert transforms[0].inputTypes == TransformManager.CONTENT_CLASS
    }
}
