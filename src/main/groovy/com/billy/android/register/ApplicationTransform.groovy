/*
 * Rewrites a compiled application base class during the Android build so that its onCreate calls
 * into a lifecycle dispatcher, and copies every other class input through unchanged. transform
 * walks all jar and directory inputs. processJarInput looks for a BaseApplication class entry and,
 * if it finds one, has generateCodeIntoJarFile rebuild that jar, and copies the rebuilt jar to the
 * transform output instead. The rebuild streams every entry into a .opt file and sends
 * matching classes through doGenerateCode, where TmpClassVisitor and TmpMethodVisitor add the call
 * at each exit of onCreate.
 */
package com.billy.android.register

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import org.apache.commons.io.IOUtils
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class ApplicationTransform extends Transform {


    static final String PLUGIN_NAME = "applicationTransform"

    Project project
    RegisterExtension extension

    def cacheEnabled
    def isAllScan = false
    Map<String, String> cacheMap = null
    File tempDir

    ApplicationTransform(Project project) {
        this.project = project
    }

    @Override
    String getName() {
        return PLUGIN_NAME
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<? super QualifiedContent.Scope> getScopes() {
        // With full project scope, library and subproject jars also arrive as jarInputs, which is
        // where the base class is searched for.
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        // Returning false means each run receives every input and must write every output again;
        // nothing from a previous run is reused.
        return false
    }

    @Override
    void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        log("hello plugin")

        tempDir = transformInvocation.context.temporaryDir

        TransformOutputProvider outputProvider = transformInvocation.outputProvider
        // Every jar and directory must be copied to the output provider, or its classes would be
        // absent from later build steps.
        transformInvocation.inputs.each { input ->
            //处理jar input
            input.jarInputs.each { jarInput ->
                processJarInput(jarInput, outputProvider)
            }

            //处理文件夹input
            input.directoryInputs.each { dirInput ->
                processDirInput(dirInput, outputProvider)
            }
        }
    }

    void processJarInput(JarInput jarInput, TransformOutputProvider outputProvider) {
        File jarSource = jarInput.file
        JarFile jarFile = new JarFile(jarInput.file)
        Enumeration enu = jarFile.entries()
        while (enu.hasMoreElements()) {
            JarEntry jarEntry = (JarEntry) enu.nextElement()
            // Only this exact entry path triggers a rewrite. The loop breaks at once because
            // generateCodeIntoJarFile closes jarFile and returns the rebuilt jar.
            if (jarEntry.name.equals("me/goldze/mvvmhabit/base/BaseApplication.class")) {
                log("jarEntry name=" + jarEntry)
                jarSource = generateCodeIntoJarFile(jarFile)
                break
            }
        }
        jarFile.close()

        // The copy runs after any rewrite, so the output receives the modified contents now stored
        // at jarSource; jarInput.file itself is never changed, so a later build rewrites it afresh.
        def outputDir = outputProvider
                .getContentLocation(jarInput.name,
                        jarInput.contentTypes, jarInput.scopes, Format.JAR)
        FileUtils.copyFile(jarSource, outputDir)
    }

    /**
     * Directory classes are never rewritten here; the recursive walk only logs each file before
     * the whole tree is copied.
     */
    void processDirInput(DirectoryInput directoryInput, TransformOutputProvider outputProvider) {
        //遍历目录下的每个文件
        directoryInput.file.eachFileRecurse { file ->
            log("file name=" + file.name + ",path=" + file.path)
        }

        //获取output目录
        File dest = outputProvider.getContentLocation(directoryInput.name,
                directoryInput.contentTypes, directoryInput.scopes,
                Format.DIRECTORY)
        log("dest = " + dest)
        //将input的目录复制到output指定目录
        FileUtils.copyDirectory(directoryInput.file, dest)
    }

    void log(String msg) {
        println("[ApplicationTransform]" + msg)
    }

    private File generateCodeIntoJarFile(JarFile jarFile) {
        File optJar = null
        if (null != jarFile) {
            // The .opt file sits in the temporary folder. A leftover from an earlier run is deleted
            // first so that the stream starts empty.
            optJar = new File(tempDir, new File(jarFile.name).name + ".opt")
            if (optJar.exists()) {
                optJar.delete()
            }
            Enumeration enumeration = jarFile.entries()
            JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(optJar))
            while (enumeration.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry) enumeration.nextElement()
                String entryName = jarEntry.getName()
                // A new ZipEntry carries only the name, so regenerated bytes are not tied to the
                // old entry's size or checksum.
                ZipEntry zipEntry = new ZipEntry(entryName)
                InputStream inputStream = jarFile.getInputStream(jarEntry)
                jarOutputStream.putNextEntry(zipEntry)
                //在这里开始插入代码，判断这个文件是否是要插入代码的文件
                if (entryName.contains("BaseApplication") && !entryName.contains("\$")) {
                    println("generate code into:" + entryName)
                    def codeBytes = doGenerateCode(inputStream)
                    jarOutputStream.write(codeBytes)
                } else {
                    jarOutputStream.write(IOUtils.toByteArray(inputStream))
                }
                inputStream.close()
                jarOutputStream.closeEntry()
            }
            jarOutputStream.close()
            jarFile.close()
        }

        println("after insertCode,jar path= " + optJar)
        return optJar
    }

    byte[] doGenerateCode(InputStream inputStream) {
        ClassReader cr = new ClassReader(inputStream)
        // Handing the reader to the writer lets unchanged methods be copied across directly.
        // COMPUTE_MAXS recomputes the stack sizes, which the injected call raises.
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS)
        TmpClassVisitor cv = new TmpClassVisitor(cw)
        // EXPAND_FRAMES is passed because AdviceAdapter, through its local-variable handling,
        // works on expanded frames.
        cr.accept(cv, ClassReader.EXPAND_FRAMES)
        return cw.toByteArray()
    }

    class TmpClassVisitor extends ClassVisitor {

        TmpClassVisitor(ClassVisitor cv) {
            super(Opcodes.ASM4, cv)
        }

        @Override
        MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions)
            // The match is by name only, so every onCreate overload in the class is wrapped,
            // whatever its descriptor.
            if ("onCreate" == name) {
                log("onCreate signature =" + signature)
                return new TmpMethodVisitor(Opcodes.ASM4, mv, access, name, desc)
            }
            return mv
        }
    }

    class TmpMethodVisitor extends AdviceAdapter {

        protected TmpMethodVisitor(int api, MethodVisitor mv, int access, String name, String desc) {
            super(api, mv, access, name, desc)
        }

        // Appends ApplicationLifeManager.getInstance().dispatchOnCreate(this) before each exit of onCreate
        @Override
        protected void onMethodExit(int opcode) {
            // Stack trace: getInstance pushes the manager, ALOAD 0 pushes the receiver of
            // onCreate, and INVOKEVIRTUAL consumes both as the target and the Application
            // argument. Slot 0 holds this only in instance methods.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "com/billy/cc/core/component/fakeapplication/ApplicationLifeManager",
                    "getInstance",
                    "()Lcom/billy/cc/core/component/fakeapplication/ApplicationLifeManager;", false)

            mv.visitVarInsn(Opcodes.ALOAD, 0)

            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "com/billy/cc/core/component/fakeapplication/ApplicationLifeManager",
                    "dispatchOnCreate",
                    "(Landroid/app/Application;)V", false)
        }
    }
}
