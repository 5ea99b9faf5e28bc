/*
 * Runs GenerateStub as a separate process on a peer class and on Version. It checks the exit code
 * and fragments of the C header and source written into a temporary folder. The fragments pin down
 * function naming, JNI signatures and call style.
 */
package com.welrator.libusb.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateStubTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs GenerateStub in a JVM of its own, since main ends with System.exit. */
	int generate(String cls, String file) throws Exception {
		// The classpath is the directory or jar holding GenerateStub, taken from its code source,
		// so the child JVM sees the same classes.
		String classes = new File( GenerateStub.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
		// Arguments are the class name, the output directory and the base name for the .h and .c
		// files.
		Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", classes,
				"com.welrator.libusb.peer.GenerateStub", cls, folder.getRoot().getPath(), file )
				.redirectErrorStream( true ).start();
		// The merged output is drained so the child cannot block on a full pipe before exiting.
		p.getInputStream().readAllBytes();
		return p.waitFor();
	}

	@Test
	public void writesConstructorAndMethodFunctionsOfAPeerClass() throws Exception {
		File dir = folder.getRoot();
		assertEquals( 0, generate( "com.welrator.libusb.peer.UsbBusPeer", "Bus" ) );

		String h = new String( Files.readAllBytes( new File( dir, "Bus.h" ).toPath() ) );
		// Parameter types are appended as letters: the constructor (String, long) becomes OL,
		// addDevice's object O, removeDevice's int I.
		assertTrue( h, h.contains( "jobject new_UsbBusPeerOL( JNIEnv* env, jstring, jlong );" ) );
		assertTrue( h, h.contains( "jobjectArray newArray_UsbBusPeer( JNIEnv* env, int len );" ) );
		assertTrue( h, h.contains( "void UsbBusPeer_addDeviceO( JNIEnv* env, jobject obj, jobject );" ) );
		assertTrue( h, h.contains( "jobject UsbBusPeer_removeDeviceI( JNIEnv* env, jobject obj, jint );" ) );

		String c = new String( Files.readAllBytes( new File( dir, "Bus.c" ).toPath() ) );
		assertTrue( c, c.contains( "#include \"Bus.h\"" ) );
		assertTrue( c, c.contains( "jobject new_UsbBusPeerOL( JNIEnv* env, jstring p0, jlong p1 )" ) );
		// The constructor is looked up as "<init>" with its JNI descriptor: String maps to
		// Ljava/lang/String; long to J, void return to V.
		assertTrue( c, c.contains( "\"<init>\", \"(Ljava/lang/String;J)V\"" ) );
		assertTrue( c, c.contains( "\"removeDevice\", \"(I)Lcom/welrator/libusb/UsbDevice;\"" ) );
		assertTrue( c, c.contains( "(jobject)(*env)->CallObjectMethod( env, obj, method, p0 );" ) );
	}

	@Test
	public void callsStaticMethodsThroughTheClass() throws Exception {
		assertEquals( 0, generate( "com.welrator.libusb.Version", "Version" ) );
		String c = new String( Files.readAllBytes( new File( folder.getRoot(), "Version.c" ).toPath() ) );
		// Static methods are looked up and called on clazz instead of obj, with the return cast to
		// the matching JNI type.
		assertTrue( c, c.contains( "method = (*env)->GetStaticMethodID( env, clazz, \"getBuildNumber\", \"()I\" );" ) );
		assertTrue( c, c.contains( "result = (jint)(*env)->CallStaticIntMethod( env, clazz, method );" ) );
	}
}
