package com.jalverel.batch;

import com.jalverel.RegisterPattern;
import com.jalverel.batch.exceptions.ExecuteException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of every function that Main starts. Its options are the @RegisterPattern fields its
 * class sees.
 */
public abstract class BaseCommandLineParser {

private final String[] parameters;

public BaseCommandLineParser(final String[] parameters) {
	this.parameters = parameters;
}

/**
 * The pattern carrying the value of the first argument for p, or null when p is absent.
 */
protected GetOptLongStringPattern getFoundPattern(final GetOptLongStringPattern p) {
	final List<GetOptLongStringPattern> found = getFoundPatterns(p);
	return found.isEmpty() ? null : found.get(0);
}

/**
 * One pattern per argument for p, in order; empty when p is absent.
 */
protected List<GetOptLongStringPattern> getFoundPatterns(final GetOptLongStringPattern p) {
	final List<GetOptLongStringPattern> found = new ArrayList<GetOptLongStringPattern>();
	for(String parameter : parameters) {
		final GetOptLongStringPattern match = p.match(parameter);
		if(match != null) {
			found.add(match);
		}
	}
	return found;
}

/**
 * Checks that every mandatory option is given, then runs the function.
 */
void execute() throws ExecuteException {
	final StringBuilder usage = new StringBuilder("Usage:");
	String missing = null;
	for(Field field : getClass().getFields()) {
		if(field.isAnnotationPresent(RegisterPattern.class)) {
			final GetOptLongStringPattern p;
			try {
				p = (GetOptLongStringPattern) field.get(null);
			} catch(IllegalAccessException ex) {
				throw new ExecuteException("Exception", ex);
			}
			usage.append(System.lineSeparator()).append("  ").append(p.option).append("=VALUE")
				.append(p.mandatory ? " (mandatory): " : ": ").append(p.description);
			if(p.mandatory && missing == null && getFoundPattern(p) == null) {
				missing = p.option;
			}
		}
	}
	if(missing != null) {
		throw new ExecuteException("Missing mandatory option " + missing + System.lineSeparator() + usage);
	}
	doExecute();
}

protected abstract void doExecute() throws ExecuteException;

protected abstract void doShutdown();

} // class
