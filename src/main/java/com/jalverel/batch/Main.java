package com.jalverel.batch;

import com.jalverel.RegisterFunction;
import com.jalverel.batch.exceptions.ExecuteException;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The launcher: sets up the log and the class loader, then runs the function that --function
 * names.
 *
 * Launcher options: --function=NAME (the @RegisterFunction functionName of the class to run),
 * --log=FILE (log to that file as well as to the console) and --libdir=DIR (the .jar files of
 * DIR join the class loader through which functions are looked up).
 */
public class Main {

static final Logger logger = Logger.getLogger(Main.class);

public static void main(final String[] arguments) {
	BaseCommandLineParser function = null;
	int exitValue = 0;
	try {
		configureLog(launcherOption(arguments, "--log"));
		final ClassLoader loader = libraryLoader(launcherOption(arguments, "--libdir"));
		Thread.currentThread().setContextClassLoader(loader);
		function = findFunction(loader, launcherOption(arguments, "--function"), arguments);
		function.execute();
	} catch(Exception ex) {
		// A function's own error is logged by its message; anything else with its stack trace.
		logger.error(ex.getMessage(), (ex instanceof ExecuteException) ? null : ex);
		System.err.println(ex.getMessage());
		exitValue = 1;
	} finally {
		if(function != null) {
			function.doShutdown();
		}
	}
	System.exit(exitValue);
}

/**
 * The value of the first argument for a launcher option, or null when it is absent.
 */
private static String launcherOption(final String[] arguments, final String option) {
	final GetOptLongStringPattern pattern = new GetOptLongStringPattern(option, null, false);
	for(String argument : arguments) {
		final GetOptLongStringPattern found = pattern.match(argument);
		if(found != null) {
			return found.getCommandlineValue();
		}
	}
	return null;
}

/**
 * Logs to the console, and to logFile too when one is given (its folders are made as needed).
 */
private static void configureLog(final String logFile) throws IOException {
	final PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p [%c{1}] %m%n");
	final Logger root = Logger.getRootLogger();
	root.setLevel(Level.INFO);
	root.addAppender(new ConsoleAppender(layout));
	if(logFile != null) {
		final File parent = new File(logFile).getAbsoluteFile().getParentFile();
		parent.mkdirs();
		root.addAppender(new FileAppender(layout, logFile, true));
	}
}

/**
 * A class loader that adds the .jar files of libdir; a folder that does not exist adds nothing.
 */
private static ClassLoader libraryLoader(final String libdir) throws IOException {
	final List<URL> jars = new ArrayList<URL>();
	final File[] files = (libdir == null) ? null : new File(libdir).listFiles((dir, name) -> name.endsWith(".jar"));
	if(files != null) {
		for(File file : files) {
			jars.add(file.toURI().toURL());
		}
	}
	return new URLClassLoader(jars.toArray(new URL[0]), Main.class.getClassLoader());
}

/**
 * Builds the class whose @RegisterFunction has the given name with the whole argument array.
 */
private static BaseCommandLineParser findFunction(final ClassLoader loader, final String name, final String[] arguments) throws Exception {
	final List<String> known = new ArrayList<String>();
	try(ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().addClassLoader(loader).scan()) {
		for(ClassInfo info : scan.getClassesWithAnnotation(RegisterFunction.class)) {
			final String functionName = (String) info.getAnnotationInfo(RegisterFunction.class).getParameterValues().getValue("functionName");
			if(functionName.equals(name)) {
				return info.loadClass(BaseCommandLineParser.class).getConstructor(String[].class).newInstance((Object) arguments);
			}
			known.add(functionName);
		}
	}
	throw new ExecuteException((name == null ? "No --function given" : "Unknown function '" + name + "'") + ". Known functions: " + String.join(", ", known));
}

} // class
