/*
 * Checks ApplicationTransform end to end through TransformExample.run: each test builds an input
 * jar and class folder under a JUnit temporary folder, runs the transform, then reads the outputs
 * back. One test expects a plain jar and class folder to come out byte for byte. The other builds
 * a minimal BaseApplication with ASM, runs two builds over the same jar, and loads the output
 * class to see that its onCreate reaches ApplicationLifeManager.
 */
package com.billy.android.register

import com.billy.cc.core.component.fakeapplication.ApplicationLifeManager
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class ApplicationTransformTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Writes each map entry as one jar entry and returns the same file so callers can pass the
     * call straight on.
     */
    static File writeJar(File file, Map<String, byte[]> entries) {
        new JarOutputStream(new FileOutputStream(file)).withCloseable { jar ->
            entries.each { name, bytes ->
                jar.putNextEntry(new ZipEntry(name))
                jar.write(bytes)
                jar.closeEntry()
            }
        }
        return file
    }

    static Map<String, List<Byte>> readJar(File file) {
        // Byte arrays become lists so the result can be compared with == against expected lists by
        // content.
        new JarFile(file).withCloseable { jar ->
            jar.entries().toList().collectEntries { [it.name, jar.getInputStream(it).bytes as List] }
        }
    }

    /** BaseApplication extends Application; its onCreate is a plain super.onCreate(), max stack 1. */
    static byte[] baseApplication() {
        // Flag 0 means ASM computes neither frames nor maxima, so visitMaxs is given by hand; the
        // bodies have no branches, so no stack map frames are needed.
        ClassWriter cw = new ClassWriter(0)
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, 'me/goldze/mvvmhabit/base/BaseApplication', null, 'android/app/Application', null)
        ['<init>', 'onCreate'].each { name ->
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, name, '()V', null, null)
            mv.visitVarInsn(Opcodes.ALOAD, 0)
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, 'android/app/Application', name, '()V', false)
            mv.visitInsn(Opcodes.RETURN)
            // Stack 1 holds the this reference for the super call; locals 1 is the this slot.
            mv.visitMaxs(1, 1)
            mv.visitEnd()
        }
        cw.visitEnd()
        return cw.toByteArray()
    }

    @Test
    void jarsAndClassFoldersAreCopiedUnchanged() {
        File jar = writeJar(tmp.newFile('library.jar'), ['com/example/Library.class': [1, 2, 3] as byte[]])
        byte[] jarBytes = jar.bytes
        File classes = tmp.newFolder('classes')
        File appClass = new File(classes, 'com/example/App.class')
        appClass.parentFile.mkdirs()
        // These bytes are not a valid class file, so any attempt to parse it instead of copying it
        // would fail.
        appClass.bytes = [4, 5, 6] as byte[]

        def (File jarOut, File classesOut) = TransformExample.run(jar, classes, tmp.newFolder('out'))

        assert jarOut.bytes as List == jarBytes as List
        assert classesOut.listFiles()*.name == ['com']
        assert new File(classesOut, 'com/example').listFiles()*.name == ['App.class']
        assert new File(classesOut, 'com/example/App.class').bytes as List == [4, 5, 6]
    }

    @Test
    void baseApplicationOnCreateCallsTheDispatcherAndOtherEntriesStay() {
        // Neither other entry is a class that ASM could read: a rewrite of either would fail.
        Map<String, byte[]> others = ['me/goldze/mvvmhabit/base/BaseApplication$1.class': [7] as byte[],
                                      'me/goldze/mvvmhabit/base/BaseViewModel.class'    : [8] as byte[]]
        File jar = writeJar(tmp.newFile('mvvmhabit.jar'),
                others + ['me/goldze/mvvmhabit/base/BaseApplication.class': baseApplication()])

        byte[] jarBytes = jar.bytes

        TransformExample.run(jar, tmp.newFolder('classes'), tmp.newFolder('out'))
        // A second build over the same library jar, as Gradle's cache hands it in again.
        File jarOut = TransformExample.run(jar, tmp.newFolder('classes2'), tmp.newFolder('out2'))[0]

        // The transform must leave its input jar untouched, or the second run would see an already
        // rewritten class.
        assert jar.bytes as List == jarBytes as List
        assert readJar(jarOut).findAll { it.key in others.keySet() } == others.collectEntries { [it.key, it.value as List] }
        // The test's class loader is the parent, so android.app.Application and
        // ApplicationLifeManager resolve to the test classes.
        def app = new URLClassLoader([jarOut.toURI().toURL()] as URL[], getClass().classLoader)
                .loadClass('me.goldze.mvvmhabit.base.BaseApplication').newInstance()
        app.onCreate()
        // The recorder is a static singleton, so this list also holds any Application created
        // earlier in the same JVM.
        assert ApplicationLifeManager.instance.created == [app]
    }
}
