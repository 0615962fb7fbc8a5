package com.billy.android.register

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.android.build.gradle.internal.pipeline.ImmutableDirectoryInput
import com.android.build.gradle.internal.pipeline.ImmutableJarInput
import com.android.build.gradle.internal.pipeline.ImmutableTransformInput
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.build.gradle.internal.pipeline.TransformOutputProviderImpl
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * The README's example, no test: it does the part of Gradle and AGP, which cannot run a real app
 * build here. It applies the plug-in by its id to an Android application project and runs the
 * transform that the plug-in registered on one jar and one class folder.
 * Arguments: the jar, the class folder, the output folder.
 */
class TransformExample {

    static void main(String[] args) {
        List<File> inputs = [new File(args[0]), new File(args[1])]
        List<File> outputs = run(inputs[0], inputs[1], new File(args[2]))
        [inputs, outputs].transpose().each { input, output -> println("$input -> $output") }
        // ProjectBuilder leaves a non-daemon thread running, which would keep the JVM alive.
        System.exit(0)
    }

    /** A project as an app's build.gradle makes it: the Android application plug-in, then this one by its id. */
    static Project androidProject() {
        Project project = ProjectBuilder.builder().build()
        project.apply(plugin: 'com.android.application')
        project.apply(plugin: 'com.billy.android.register')
        return project
    }

    /** Runs the registered transform as AGP does; returns where the jar and the folder went. */
    static List<File> run(File jar, File classes, File output) {
        def types = TransformManager.CONTENT_CLASS
        def scopes = TransformManager.SCOPE_FULL_PROJECT
        def jarInput = new ImmutableJarInput(jar.name, jar, Status.NOTCHANGED, types, scopes)
        def dirInput = new ImmutableDirectoryInput(classes.name, classes, types, scopes)
        output.mkdirs()
        def outputProvider = new TransformOutputProviderImpl(new IntermediateFolderUtils(output, types, scopes, false))
        def context = [getTemporaryDir: { File.createTempDir() }] as Context
        androidProject().android.transforms[0].transform(new TransformInvocationBuilder(context)
                .addInputs([new ImmutableTransformInput([jarInput], [dirInput], null)])
                .addOutputProvider(outputProvider).build())
        return [outputProvider.getContentLocation(jarInput.name, types, scopes, Format.JAR),
                outputProvider.getContentLocation(dirInput.name, types, scopes, Format.DIRECTORY)]
    }
}
