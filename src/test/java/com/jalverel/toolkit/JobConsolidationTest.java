package com.jalverel.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts JobConsolidation as its users do, in a child JVM (doExecute ends with System.exit), on
 * small sh definitions written in a temporary folder.
 */
public class JobConsolidationTest {

@Rule
public TemporaryFolder folder = new TemporaryFolder();

private String output = "";

/**
 * Runs JobConsolidation in the temporary folder and returns its exit value; what it prints is
 * kept in output.
 */
private int run(final String... arguments) throws Exception {
	final List<String> command = new ArrayList<String>(Arrays.asList(
		new File(System.getProperty("java.home"), "bin/java").getPath(),
		"-cp", System.getProperty("java.class.path"), JobConsolidation.class.getName()));
	command.addAll(Arrays.asList(arguments));
	final Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
	output = new String(process.getInputStream().readAllBytes());
	return process.waitFor();
}

private void write(final String name, final String text) throws IOException {
	Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes());
}

private String read(final String name) throws IOException {
	return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
}

private static String task(final int id, final String script, final String extra) {
	return "<Task Id=\"" + id + "\" FailOnError=\"false\"><Command>sh</Command><Parameters>-c '" + script + "'</Parameters>" + extra + "</Task>";
}

@Test
public void runsADefinitionAndExitsWithTheGlobalValue() throws Exception {
	write("flow.xml", "<TESExecution>"
		+ task(1, "echo first", "<CompletionStatus><ExitCode RangeFrom=\"0\" RangeTo=\"0\"/></CompletionStatus>")
		+ task(2, "echo second; exit 4", "<TaskDependency TaskID=\"1\" Completed=\"Normally\"/><CompletionStatus><ExitCode RangeFrom=\"0\" RangeTo=\"0\"/></CompletionStatus>")
		+ "</TESExecution>");
	assertEquals(output, 1, run("--function=Run", "--tasks=flow.xml", "--log=logs/run.log"));
	assertTrue(read("results-flow-xml/result-task-2.xml").contains("<StdOUT>second"));
	final String log = read("logs/run.log");
	assertTrue(log, log.contains("[TASK#1-OUT]") && log.contains("[TASK#2]Exit value: 1"));
}

} // class
