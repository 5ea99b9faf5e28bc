package com.welrator.libusb.peer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class GenerateStub {

	/**
	 * Returns the part of the JNI Call<...>Method name that fits the return type. Every reference
	 * type, including arrays and String, falls to "Object", so an int return leads to
	 * CallIntMethod and a String return leads to CallObjectMethod.
	 */
	protected static String getCallMidName(Class cls) {
		if ( Void.TYPE.equals( cls ) )
			return "Void";
		if ( Boolean.TYPE.equals( cls ) )
			return "Boolean";
		if ( Byte.TYPE.equals( cls ) )
			return "Byte";
		if ( Character.TYPE.equals( cls ) )
			return "Char";
		if ( Short.TYPE.equals( cls ) )
			return "Short";
		if ( Integer.TYPE.equals( cls ) )
			return "Int";
		if ( Long.TYPE.equals( cls ) )
			return "Long";
		if ( Float.TYPE.equals( cls ) )
			return "Float";
		if ( Double.TYPE.equals( cls ) )
			return "Double";
		return "Object";
	}

	/**
	 * Maps a Java type to its JNI C type. Primitives come first, then Throwable, String and Class
	 * subtypes, then arrays by component type, and anything else is jobject. Only one array level
	 * is inspected: int[] gives jintArray, while int[][] and String[] give jobjectArray.
	 */
	protected static String getClassJNIType(Class cls) {
		if ( Void.TYPE.equals( cls ) )
			return "void";
		if ( Boolean.TYPE.equals( cls ) )
			return "jboolean";
		if ( Byte.TYPE.equals( cls ) )
			return "jbyte";
		if ( Character.TYPE.equals( cls ) )
			return "jchar";
		if ( Short.TYPE.equals( cls ) )
			return "jshort";
		if ( Integer.TYPE.equals( cls ) )
			return "jint";
		if ( Long.TYPE.equals( cls ) )
			return "jlong";
		if ( Float.TYPE.equals( cls ) )
			return "jfloat";
		if ( Double.TYPE.equals( cls ) )
			return "jdouble";
		if ( Throwable.class.isAssignableFrom( cls ) )
			return "jthrowable";
		if ( String.class.isAssignableFrom( cls ) )
			return "jstring";
		if ( Class.class.isAssignableFrom( cls ) )
			return "jclass";
		if ( cls.isArray() ) {
			cls = cls.getComponentType();
			if ( Boolean.TYPE.equals( cls ) )
				return "jbooleanArray";
			if ( Byte.TYPE.equals( cls ) )
				return "jbyteArray";
			if ( Character.TYPE.equals( cls ) )
				return "jcharArray";
			if ( Short.TYPE.equals( cls ) )
				return "jshortArray";
			if ( Integer.TYPE.equals( cls ) )
				return "jintArray";
			if ( Long.TYPE.equals( cls ) )
				return "jlongArray";
			if ( Float.TYPE.equals( cls ) )
				return "jfloatArray";
			if ( Double.TYPE.equals( cls ) )
				return "jdoubleArray";
			return "jobjectArray";
		}
		return "jobject";
	}

	/**
	 * Builds a JNI type descriptor recursively, adding one "[" per array dimension. Reference
	 * types become L<binary name with slashes>;, so String[][] gives [[Ljava/lang/String; and a
	 * nested class keeps its $ from getName.
	 */
	protected static String getClassJNISignature(Class cls) {
		if ( Void.TYPE.equals( cls ) )
			return "V";
		if ( Boolean.TYPE.equals( cls ) )
			return "Z";
		if ( Byte.TYPE.equals( cls ) )
			return "B";
		if ( Character.TYPE.equals( cls ) )
			return "C";
		if ( Short.TYPE.equals( cls ) )
			return "S";
		if ( Integer.TYPE.equals( cls ) )
			return "I";
		if ( Long.TYPE.equals( cls ) )
			return "J";
		if ( Float.TYPE.equals( cls ) )
			return "F";
		if ( Double.TYPE.equals( cls ) )
			return "D";
		if ( cls.isArray() )
			return "[" + getClassJNISignature( cls.getComponentType() );
		return "L" + cls.getName().replace( '.', '/' ) + ";";
	}

	/**
	 * Encodes each parameter as one letter, so overloads get distinct C names. These are not JNI
	 * descriptors: long is "L", any array is "A", and any reference is "O". For example (int,
	 * long[], String) gives "IAO", and null or no parameters give "".
	 */
	protected static String getCFunctionPostfix(Class params[]) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; (params != null) && (i < params.length); i++) {
			Class cls = params[i];
			if ( Boolean.TYPE.equals( cls ) )
				sb.append( "Z" );
			else if ( Byte.TYPE.equals( cls ) )
				sb.append( "B" );
			else if ( Character.TYPE.equals( cls ) )
				sb.append( "C" );
			else if ( Short.TYPE.equals( cls ) )
				sb.append( "S" );
			else if ( Integer.TYPE.equals( cls ) )
				sb.append( "I" );
			else if ( Long.TYPE.equals( cls ) )
				sb.append( "L" );
			else if ( Float.TYPE.equals( cls ) )
				sb.append( "F" );
			else if ( Double.TYPE.equals( cls ) )
				sb.append( "D" );
			else if ( cls.isArray() )
				sb.append( "A" );
			else
				sb.append( "O" );
		}
		return sb.toString();
	}

	/**
	 * Constructor descriptors always end in V, as GetMethodID on "<init>" needs. For example (int,
	 * String) gives (ILjava/lang/String;)V.
	 */
	protected static String getSignature(Constructor c) {
		StringBuffer sb = new StringBuffer( "(" );
		Class[] params = c.getParameterTypes();
		for (int j = 0; j < params.length; j++) {
			Class param = params[j];
			sb.append( getClassJNISignature( param ) );
		}
		sb.append( ")V" );
		return sb.toString();
	}

	/**
	 * Unlike the constructor form, this appends the real return type, so the generated stub can
	 * find the method ID by name and descriptor.
	 */
	protected static String getSignature(Method m) {
		StringBuffer sb = new StringBuffer( "(" );
		Class[] params = m.getParameterTypes();
		for (int j = 0; j < params.length; j++) {
			Class param = params[j];
			sb.append( getClassJNISignature( param ) );
		}
		sb.append( ")" );
		sb.append( getClassJNISignature( m.getReturnType() ) );
		return sb.toString();
	}

	/**
	 * The include guard is the fully qualified name with dots turned into underscores. The
	 * prototypes sit inside extern "C" so C++ callers link to the plain C names.
	 */
	protected static void generateH(Class clazz, String outputDir, String outfile) throws Exception {
		String ci = clazz.getName().replace( '.', '_' );
		String prefix = clazz.getName();
		// Keeps only the simple name, starting after the last dot, or at 0 for a class in the
		// default package; for example a.b.Foo gives Foo.
		int index = prefix.lastIndexOf( '.' );
		if ( index < 0 )
			index = 0;
		else
			index++;
		prefix = prefix.substring( index );

		StringBuffer out = new StringBuffer();

		out.append( "#ifndef " ).append( ci ).append( "\n" );
		out.append( "#define " ).append( ci ).append( "\n\n" );
		out.append( "#include <jni.h>\n\n" );
		out.append( "#ifdef __cplusplus\nextern \"C\" {\n#endif\n\n" );

		// Prototypes carry only parameter types, and the leading JNIEnv is the one named
		// parameter. getDeclaredConstructors and getDeclaredMethods include protected and
		// package-private members but not inherited ones.
		Constructor cons[] = clazz.getDeclaredConstructors();
		for (int i = 0; i < cons.length; i++) {
			Constructor con = cons[i];
			if ( Modifier.isPrivate( con.getModifiers() ) )
				continue;
			Class params[] = con.getParameterTypes();
			out.append( "jobject new_" ).append( prefix ).append( getCFunctionPostfix( params ) ).append( "( JNIEnv* env" );
			for (int j = 0; j < params.length; j++) {
				Class param = params[j];
				out.append( ", " ).append( getClassJNIType( param ) );
			}
			out.append( " );\n" );
		}
		// Declared once per class, whatever the constructors are, and defined by generateC with
		// the same name.
		out.append( "jobjectArray newArray_" ).append( prefix ).append( "( JNIEnv* env, int len );\n" );
		out.append( "\n" );

		Method methods[] = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if ( Modifier.isPrivate( m.getModifiers() ) )
				continue;
			if ( Void.TYPE.equals( m.getReturnType() ) )
				out.append( "void" );
			else
				out.append( getClassJNIType( m.getReturnType() ) );
			// Instance methods take the receiver as "obj"; static methods get the same shape, and
			// their stub calls them through the class.
			out.append( " " ).append( prefix ).append( '_' ).append( m.getName() );

			Class params[] = m.getParameterTypes();
			out.append( getCFunctionPostfix( params ) ).append( "( JNIEnv* env, jobject obj" );

			for (int j = 0; j < params.length; j++) {
				Class param = params[j];
				out.append( ", " ).append( getClassJNIType( param ) );
			}
			out.append( " );\n" );
		}

		out.append( "\n" );
		out.append( "#ifdef __cplusplus\n} /* extern \"C\" */\n#endif /* __cplusplus */\n\n" );
		out.append( "#endif /* " ).append( ci ).append( " */\n\n" );
		writeToFile( outputDir + "/" + outfile + ".h", out.toString() );
	}

	/**
	 * The source includes the header by the same outfile base, so both must be generated with one
	 * outfile into one directory. The C function names must match generateH character for
	 * character.
	 */
	protected static void generateC(Class clazz, String outputDir, String outfile) throws Exception {
		String prefix = clazz.getName();
		int index = prefix.lastIndexOf( '.' );
		if ( index < 0 )
			index = 0;
		else
			index++;
		prefix = prefix.substring( index );

		StringBuffer out = new StringBuffer();

		out.append( "#include \"" ).append( outfile ).append( ".h\"\n\n" );
		// Class cache shared by every generated function. The first call that finds it NULL runs
		// FindClass and turns the result into a global reference, so it stays valid after that
		// native call returns. If FindClass fails, the function returns early and the cache stays
		// NULL, so a later call tries again.
		out.append( "static jclass clazz = NULL;\n\n" );
		Constructor cons[] = clazz.getDeclaredConstructors();
		for (int i = 0; i < cons.length; i++) {
			Constructor con = cons[i];
			if ( Modifier.isPrivate( con.getModifiers() ) )
				continue;
			Class params[] = con.getParameterTypes();
			// Each constructor gets its own cached jmethodID named by its postfix. The #define
			// lets the body refer to it as "constructor", and the #undef after the body allows the
			// next constructor to define it again. For a no-argument constructor this gives
			// constructor_ and new_Foo.
			out.append( "static jmethodID constructor_" ).append( getCFunctionPostfix( params ) ).append( " = NULL;\n" );
			out.append( "#define constructor constructor_" ).append( getCFunctionPostfix( params ) ).append( "\n\n" );
			out.append( "jobject new_" ).append( prefix ).append( getCFunctionPostfix( params ) ).append( "( JNIEnv* env" );
			for (int j = 0; j < params.length; j++) {
				Class param = params[j];
				// Parameters are named p0, p1, ... in declaration order and passed in the same
				// order to NewObject.
				out.append( ", " ).append( getClassJNIType( param ) ).append( " p" ).append( j );
			}
			out.append( " )\n{\n" );
			out.append( "\tjobject result;\n\n" );
			out.append( "\tif (!clazz) {\n" );
			out.append( "\t\tclazz = (*env)->FindClass( env, \"" ).append( clazz.getName().replace( '.', '/' ) ).append( "\" );\n" );
			out.append( "\t\tif (!clazz) return NULL;\n" );
			out.append( "\t\tclazz = (jclass)((*env)->NewGlobalRef( env, clazz ));\n\t}\n" );
			out.append( "\tif (!constructor) {\n" );
			out.append( "\t\tconstructor = (*env)->GetMethodID( env, clazz, \"<init>\", \"" ).append( getSignature( con ) ).append( "\" );\n" );
			out.append( "\t\tif (!constructor) return NULL;\n" );
			out.append( "\t}\n" );
			out.append( "\tresult = (*env)->NewObject( env, clazz, constructor" );
			for (int j = 0; j < params.length; j++)
				out.append( ", p" ).append( j );
			out.append( " );\n\n" );
			out.append( "\treturn result;\n" );
			out.append( "}\n\n" );
			out.append( "#undef constructor\n\n" );
		}

		// Creates an array of len elements of this class, with every element initialised to NULL.
		// It uses the same lazy class cache as the constructors.
		out.append( "jobjectArray newArray_" ).append( prefix ).append( "( JNIEnv* env, int len )\n{\n" );
		out.append( "\tif (!clazz) {\n" );
		out.append( "\t\tclazz = (*env)->FindClass( env, \"" ).append( clazz.getName().replace( '.', '/' ) ).append( "\" );\n" );
		out.append( "\t\tif (!clazz) return NULL;\n" );
		out.append( "\t\tclazz = (jclass)((*env)->NewGlobalRef( env, clazz ));\n\t}\n" );
		out.append( "\treturn (*env)->NewObjectArray( env, len, clazz, NULL );\n" );
		out.append( "}\n\n" );

		Method methods[] = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if ( Modifier.isPrivate( m.getModifiers() ) )
				continue;
			// A null resType marks a void method. The body then declares no result variable, and
			// its error paths use a bare return.
			String resType = null;
			Class params[] = m.getParameterTypes();
			if ( Void.TYPE.equals( m.getReturnType() ) )
				out.append( "void" );
			else {
				resType = getClassJNIType( m.getReturnType() );
				out.append( resType );
			}
			out.append( " " ).append( prefix ).append( '_' ).append( m.getName() );
			out.append( getCFunctionPostfix( params ) ).append( "( JNIEnv* env, jobject obj" );
			for (int j = 0; j < params.length; j++) {
				Class param = params[j];
				out.append( ", " ).append( getClassJNIType( param ) ).append( " p" ).append( j );
			}
			out.append( " )\n{\n" );
			out.append( "\tjmethodID method;\n" );
			if ( resType != null )
				out.append( "\t" ).append( resType ).append( " result;\n\n" );
			out.append( "\tif (!clazz) {\n" );
			out.append( "\t\tclazz = (*env)->FindClass( env, \"" ).append( clazz.getName().replace( '.', '/' ) ).append( "\" );\n" );
			// Non-void functions return a zero cast to their JNI type when the class or method
			// cannot be found.
			out.append( "\t\tif (!clazz) return" );
			if ( resType != null )
				out.append( " (" ).append( resType ).append( ")0" );
			out.append( ";\n" );
			out.append( "\t\tclazz = (jclass)((*env)->NewGlobalRef( env, clazz ));\n\t}\n" );
			// Method IDs are looked up on every call, unlike the cached constructor IDs. A static
			// method is looked up and called through the class, and obj is not used.
			String kind = Modifier.isStatic( m.getModifiers() ) ? "Static" : "";
			String receiver = Modifier.isStatic( m.getModifiers() ) ? "clazz" : "obj";
			out.append( "\tmethod = (*env)->Get" ).append( kind ).append( "MethodID( env, clazz, \"" ).append( m.getName() ).append( "\", \"" ).append( getSignature( m ) ).append( "\" );\n" );
			out.append( "\tif (!method) return" );
			if ( resType != null )
				out.append( " (" ).append( resType ).append( ")0" );
			out.append( ";\n" );

			// The cast is needed because CallObjectMethod returns jobject while resType may be
			// jstring, jintArray and so on. For an int method the line becomes result =
			// (jint)(*env)->CallIntMethod(...).
			if ( resType != null )
				out.append( "\tresult = (" ).append( resType ).append( ")(*env)->Call" ).append( kind ).append( getCallMidName( m.getReturnType() ) ).append( "Method( env, " ).append( receiver ).append( ", method" );
			else
				out.append( "\t(*env)->Call" ).append( kind ).append( "VoidMethod( env, " ).append( receiver ).append( ", method" );
			for (int j = 0; j < params.length; j++) {
				out.append( ", p" ).append( j );
			}
			out.append( " );\n" );
			if ( resType != null )
				out.append( "\n\treturn result;\n" );
			out.append( "}\n\n" );
		}

		writeToFile( outputDir + "/" + outfile + ".c", out.toString() );
	}

	public static void printHelp() {
		System.out.println( "Usage: GenerateStub class outdir filename" );
		System.out.println( "\tclass    - input class for generation" );
		System.out.println( "\toutdir   - output directory" );
		System.out.println( "\toutput.h - output header" );
		System.out.println( "\toutput.c - output stub" );
	}

	/**
	 * Errors reach the caller, and the file is closed in every case. The content is encoded with
	 * the platform default charset.
	 */
	public static void writeToFile(String fileName, String content) throws IOException {
		FileOutputStream out = new FileOutputStream( fileName );
		try {
			out.write( content.getBytes() );
		} finally {
			out.close();
		}
	}

	/**
	 * Needs class, outdir and file. Given fewer, it prints the usage and the argument count, then
	 * exits with -1.
	 */
	public static void main(String[] args) {
		if ( args.length < 3 ) {
			printHelp();
			System.out.println( args.length );
			System.exit( -1 );
		}
		String cls = args[0];
		String outdir = args[1];
		String file = args[2];

		System.out.println( "Class  = " + cls );
		System.out.println( "Header = " + outdir + "/" + file + ".h" );
		System.out.println( "C Stub = " + outdir + "/" + file + ".c" );

		try {
			// Class.forName loads and initialises the class, so it must be on the classpath. If
			// generateC fails after generateH has succeeded, the header remains without its stub.
			Class clazz = Class.forName( cls );
			generateH( clazz, outdir, file );
			generateC( clazz, outdir, file );
			// Exit status 0 only when both files were written. Any exception prints its stack
			// trace and falls through to the exit with -1 below.
			System.exit( 0 );
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit( -1 );
	}

}
