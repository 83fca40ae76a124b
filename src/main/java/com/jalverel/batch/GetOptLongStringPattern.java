package com.jalverel.batch;

/**
 * A long option of the form --name=value. The value is all that follows the first '=', so
 * "--var=A=b=c" gives "A=b=c".
 */
public class GetOptLongStringPattern {

final String option;
final String description;
final boolean mandatory;
private String commandlineValue = null;

public GetOptLongStringPattern(final String option, final String description, final boolean mandatory) {
	this.option = option;
	this.description = description;
	this.mandatory = mandatory;
}

/**
 * Returns a copy of this pattern carrying the value of the argument, or null when the argument
 * is not this option.
 */
GetOptLongStringPattern match(final String argument) {
	if(!argument.startsWith(option + "=")) {
		return null;
	}
	final GetOptLongStringPattern found = new GetOptLongStringPattern(option, description, mandatory);
	found.commandlineValue = argument.substring(option.length() + 1);
	return found;
}

/**
 * The value given on the command line; null for a pattern that was not found.
 */
public String getCommandlineValue() {
	return commandlineValue;
}

} // class
