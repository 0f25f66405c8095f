/*
 * Loads a native math library through JNI when the "profiler.fit.usejnifast" preference is on,
 * trying platform-specific candidate files in order and keeping the first that loads. The outcome
 * is kept in static fields that the getters expose: a loaded flag, the loaded path, and a sparse
 * flag taken from that path's name. getLibraryDescription turns the path's suffix into a readable
 * name. Until loadNativeLibraries succeeds, the getters report only the defaults.
 */
package bratenia.utils.jni;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.OperatingSystem;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class NativeMath {
	
	/**
	 * Set to true only after a successful load and never reset to false.
	 */
	public static boolean loaded = false;
	/**
	 * Stays empty until a library loads.
	 */
	private static String loadedPath = "";
	public static boolean sparseCapable = false;
	
	/**
	 * Load native libraries from the given subdirectory of <<AppPaths.getLibsDir()>>.
	 * @param libraryDir
	 */
	public static void loadNativeLibraries(String libraryDir){
		boolean ok = false;
		// With the preference off, nothing is loaded and all three fields keep their defaults.
		if(Prefs.getBoolean("profiler.fit.usejnifast")){
			// Libs to load are based on which OS is running 
			ArrayList<Path> libs = new ArrayList<Path>();
			Path libPath = AppPaths.getLibsDir().resolve(libraryDir);
			// Candidates are tried in list order and the first that loads wins. Any other platform
			// gets an empty list, so nothing loads.
			switch (OperatingSystem.current()) {
			case LINUX:
				libs.add(libPath.resolve("libJNINativeMathsMKLIPP.so"));
				libs.add(libPath.resolve("libJNINativeMathsMKL.so"));
				libs.add(libPath.resolve("libJNINativeMathsNetlib.so"));
				libs.add(libPath.resolve("libJNINativeMaths.so"));
				break;
			case WINDOWS:
				libs.add(libPath.resolve("JNINativeMathsMKL.dll"));
				libs.add(libPath.resolve("JNINativeMaths.dll"));
				break;
			case MAC:
				libs.add(libPath.resolve("libJNINativeMaths.dylib"));
				break;
			default:
				break;
			}
	
			for(Path lib : libs){
				// Reset for each candidate; a link error in either branch clears it again.
				ok = true;
				// set loadedPath to the lib if there was no error
				Log.logObject("tring to load = " + lib.toString());
				if(lib.toFile().exists()) {
					// try to load with an absolute directory
					try{
						System.load(lib.toString());
					} catch(UnsatisfiedLinkError e)  {
						ok = false;
					}
				} else {
					// try to load by name
					try {
						// can be run inside Eclipse
						String fileName = FilenameUtils.getBaseName(lib.toString()).replaceFirst("lib", "");
						Log.logObject("loading " + fileName + " inside Eclipse");
						// FilenameUtils.getBaseName drops the directory and extension and
						// replaceFirst drops the first "lib". For example,
						// "libJNINativeMathsMKL.so" is looked up by name as "JNINativeMathsMKL" on
						// the library path.
						System.loadLibrary(fileName ); 
					} catch(UnsatisfiedLinkError e){
						ok = false;
					}
				}
				if(ok){
					Log.logObject("READY FOR JNI FAST MATH !!!");
					loaded = true;
					loadedPath = lib.toString();
					break;
				}
				Log.logObject("Could not load " + lib);
			}
			// The loop breaks on success, so ok is true here only if some library loaded. An empty
			// candidate list leaves it false.
			if(ok){ // found a library
				// For example, "libJNINativeMathsMKL.so" or any .dylib makes this true, while the
				// Netlib or plain builds leave it false.
				if(loadedPath.contains("dylib") || loadedPath.contains("MKL")){
					sparseCapable = true;
				}
				Log.logObject("name of the library loaded= " + loadedPath);
				Log.logObject("is sparse capable= " + NativeMath.isSparseCapable());
			} else {
				Log.logObject("Could not load any JNI Fast Math Library");
			}
		} else 
			Log.logObject("not using JNI fast math");
	}
	
	public static boolean isLoaded(){
		return loaded;
	}
	
	public static boolean isSparseCapable(){
		return sparseCapable;
	}
	
	public static String getLoadedPath(){
		return loadedPath;
	}
	
	/**
	 * Provide a human-readable version of <<getLoadedPath()>>
	 */
	public static String getLibraryDescription(){
		
		String loadedPath = getLoadedPath();
		
		Path loaded = FileUtils.absolutePath(Paths.get(loadedPath));
		
		String s = loaded.toString();
		
		// The path is matched by suffix. Anything unmatched is returned as its absolute path
		// string.
		if(s.endsWith("dylib"))
			return "Apple's Accelerate framework";
		else if(s.endsWith("MKLIPP.so"))
			return "Intel MKL/IPP";
		else if(s.endsWith("MKL.so"))
			return "Intel MKL";
		else if(s.endsWith("Netlib.so"))
			return "Netlib LAPACK";
		else if(s.endsWith("Maths.so"))
			return "C";
		else if(s.endsWith("MathsMKL.dll"))
			return "Intel MKL";
		else if(s.endsWith("Maths.dll"))
			return "C";
		else
			return loaded.toString();
	}
	
}
