/*
 * Writes each definition to a temporary file, loads it with TESExecution.FromXML and calls
 * validate. A good definition must pass, and every bad one must fail with a message starting with
 * "Invalid XML".
 */
package com.jalverel.toolkit.executionxml;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TESExecutionTest {

private static final String COMMAND = "<Command>sh</Command><Parameters>-c true</Parameters>";
private static final String EXIT_0 = "<CompletionStatus><ExitCode RangeFrom=\"0\" RangeTo=\"0\"/></CompletionStatus>";

@Rule
public TemporaryFolder folder = new TemporaryFolder();

/**
 * Wraps the fragments in a TESExecution element, so cases list only Task elements.
 */
private void validate(final String tasks) throws Exception {
	final File file = folder.newFile();
	Files.write(file.toPath(), ("<TESExecution>" + tasks + "</TESExecution>").getBytes());
	TESExecution.FromXML(file.getPath()).validate();
}

private static String task(final int id, final String body) {
	return "<Task Id=\"" + id + "\" FailOnError=\"false\">" + COMMAND + body + "</Task>";
}

@Test
public void validDefinitionPasses() throws Exception {
	// An Active dependency and an Abnormal ScanOutput are both accepted.
	validate(task(1, EXIT_0) + task(2, "<TaskDependency TaskID=\"1\" Completed=\"Active\"/>"
		+ "<CompletionStatus><ScanOutput Output=\"Abnormal\">x</ScanOutput></CompletionStatus>"));
}

@Test
public void eachInvalidCaseIsRejected() throws Exception {
	// Cases in order: a duplicate id, a task depending on itself, a dependency on an id that does
	// not exist, an unknown Completed value, an unknown Output, an unknown Result, a range whose
	// start is past its end, a blank scan text, and an empty CompletionStatus.
	final String[] invalid = {
		task(1, EXIT_0) + task(1, EXIT_0),
		task(1, "<TaskDependency TaskID=\"1\" Completed=\"Completed\"/>" + EXIT_0),
		task(1, "<TaskDependency TaskID=\"7\" Completed=\"Completed\"/>" + EXIT_0),
		task(0, EXIT_0) + task(1, "<TaskDependency TaskID=\"0\" Completed=\"Sometimes\"/>" + EXIT_0),
		task(1, "<CompletionStatus><ScanOutput Output=\"Both\">x</ScanOutput></CompletionStatus>"),
		task(1, "<CompletionStatus><ExitCode Result=\"Maybe\" RangeFrom=\"0\" RangeTo=\"0\"/></CompletionStatus>"),
		task(1, "<CompletionStatus><ExitCode RangeFrom=\"3\" RangeTo=\"2\"/></CompletionStatus>"),
		task(1, "<CompletionStatus><ScanOutput Output=\"Normal\"> </ScanOutput></CompletionStatus>"),
		task(1, "<CompletionStatus></CompletionStatus>"),
	};
	for(String tasks : invalid) {
		try {
			validate(tasks);
			// fail throws an AssertionError, which is not an Exception, so an accepted case
			// escapes the catch below and fails the test.
			fail("accepted: " + tasks);
		} catch(Exception ex) {
			// Only an "Invalid XML" error counts as a rejection; any other exception is rethrown,
			// so the test fails.
			if(!ex.getMessage().startsWith("Invalid XML")) {
				throw ex;
			}
		}
	}
}

} // class
