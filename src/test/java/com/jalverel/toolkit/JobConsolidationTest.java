/*
 * Runs JobConsolidation end to end: run starts it in a fresh JVM inside a temporary folder and
 * keeps what it prints, and each test first writes its own sh-based definition with write, then
 * checks the exit value, the result files, the log and the files the scripts leave behind. The
 * task and dependency helpers build the XML fragments for those definitions. assertResults reads
 * result-task-N.xml files in id order. The field output always holds the text of the latest run
 * and serves as the failure message.
 */
package com.jalverel.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts JobConsolidation as its users do, in a child JVM (doExecute ends with System.exit), on
 * small sh definitions written in a temporary folder.
 */
public class JobConsolidationTest {

/**
 * Completion rule for most tasks here: only exit code 0 ends normally, as in order.xml, where exit
 * 2 is saved as abnormal and exit 0 as normal.
 */
private static final String EXIT_0 = "<CompletionStatus><ExitCode RangeFrom=\"0\" RangeTo=\"0\"/></CompletionStatus>";

/**
 * A new folder for each test; it is also the child's working directory, so relative names in
 * definitions and options resolve inside it.
 */
@Rule
public TemporaryFolder folder = new TemporaryFolder();

/**
 * Starts empty so assertions that quote it before any run still have a message.
 */
private String output = "";

/**
 * Runs JobConsolidation in the temporary folder, with JOB_TEST_ENV in its environment, and returns
 * its exit value; what it prints is kept in output. A run still going after a minute is killed.
 */
private int run(final String... arguments) throws Exception {
	// The child uses this JVM's own java binary and class path and runs JobConsolidation's main
	// directly.
	final List<String> command = new ArrayList<String>(Arrays.asList(
		new File(System.getProperty("java.home"), "bin/java").getPath(),
		"-cp", System.getProperty("java.class.path"), JobConsolidation.class.getName()));
	command.addAll(Arrays.asList(arguments));
	// stderr is merged into stdout and both go to a file instead of a pipe, so the child cannot
	// block on a full pipe while waitFor waits.
	final File printed = folder.newFile();
	final ProcessBuilder builder = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(printed);
	// Set only in the child's environment; variablesReachTokensAndEnvironment expects it wherever
	// ${JOB_TEST_ENV} appears.
	builder.environment().put("JOB_TEST_ENV", "from environment");
	final Process process = builder.start();
	// A timed-out child is killed and waited for, so exitValue below returns instead of throwing
	// IllegalThreadStateException.
	if(!process.waitFor(60, TimeUnit.SECONDS)) {
		process.destroyForcibly().waitFor();
	}
	// Read only after the child has ended, so the file holds everything it printed.
	output = new String(Files.readAllBytes(printed.toPath()));
	return process.exitValue();
}

/**
 * write, read and exists all resolve names against the temporary folder, the same directory the
 * child runs in.
 */
private void write(final String name, final String text) throws IOException {
	Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes());
}

private String read(final String name) throws IOException {
	return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
}

private boolean exists(final String name) {
	return new File(folder.getRoot(), name).exists();
}

/**
 * The script is inserted into the XML raw, so XML special characters must already be escaped, as
 * the tests do with 1>&amp;2; extra carries dependencies, a working directory or a
 * CompletionStatus.
 */
private static String task(final int id, final boolean failOnError, final String script, final String extra) {
	return "<Task Id=\"" + id + "\" FailOnError=\"" + failOnError + "\"><Command>sh</Command><Parameters>-c '" + script + "'</Parameters>" + extra + "</Task>";
}

/**
 * completed is the condition as written in the XML, such as Completed, Normally, Abnormally or
 * Active.
 */
private static String dependency(final int id, final String completed) {
	return "<TaskDependency TaskID=\"" + id + "\" Completed=\"" + completed + "\"/>";
}

/**
 * Checks the saved results of tasks 1, 2, ... in order; each expected entry is "value status".
 */
private void assertResults(final String folderName, final String... expected) throws IOException {
	// Ids start at 1, so expected[0] checks result-task-1.xml and a task 0 cannot be checked this
	// way.
	for(int id = 1; id <= expected.length; id++) {
		// Split on a space, value first and status second, so neither may contain a space; for "3
		// CompletedAbnormally" the file must contain <ResultValue>3</ResultValue> and
		// >CompletedAbnormally<.
		final String[] valueStatus = expected[id - 1].split(" ");
		final String result = read(folderName + "/result-task-" + id + ".xml");
		assertTrue(id + ": " + result, result.contains("<ResultValue>" + valueStatus[0] + "</ResultValue>") && result.contains(">" + valueStatus[1] + "<"));
	}
}

@Test
public void sampleIsWrittenThenTheTasksFileRuns() throws Exception {
	// The sample calls cmd.exe, so on Linux task 0 fails with FailOnError and the others stop.
	assertEquals(output, 3, run("--function=Run", "--sample=true", "--tasks=sample_execution.xml"));
	// The sample is written and then passes validation before any task runs, even though the run
	// itself fails.
	assertTrue(output, output.contains("Sample execution XML file created"));
	assertFalse(output, output.contains("Invalid XML"));
	// split yields one more piece than there are occurrences of "<Task ", so three tasks give four
	// pieces, minus one.
	assertEquals(3, read("sample_execution.xml").split("<Task ").length - 1);
	// Task 2 never ends on its own but is still saved, with value 3, the same as the exit value of
	// the whole run.
	assertTrue(read("results-sample_execution-xml/result-task-2.xml").contains("<ResultValue>3</ResultValue>"));
}

@Test
public void exitCodeRangeAndScanOutputJudgeTasks() throws Exception {
	// Tasks 1 to 3 accept exit codes 1 to 4, so exit 4 is normal and exits 5 and 0 are abnormal.
	// Tasks 4 to 7 scan for "found", and only stdout counts: Normal succeeds only when it is seen
	// there, and Abnormal fails only when it is seen there. Task 8 waits for all seven and then
	// fails with FailOnError.
	write("judge.xml", "<TESExecution>"
		+ task(1, false, "echo upper; exit 4", "<CompletionStatus><ExitCode RangeFrom=\"1\" RangeTo=\"4\"/></CompletionStatus>")
		+ task(2, false, "exit 5", "<CompletionStatus><ExitCode RangeFrom=\"1\" RangeTo=\"4\"/></CompletionStatus>")
		+ task(3, false, "exit 0", "<CompletionStatus><ExitCode RangeFrom=\"1\" RangeTo=\"4\"/></CompletionStatus>")
		+ task(4, false, "echo found", "<CompletionStatus><ScanOutput Output=\"Normal\">found</ScanOutput></CompletionStatus>")
		+ task(5, false, "echo found 1>&amp;2", "<CompletionStatus><ScanOutput Output=\"Normal\">found</ScanOutput></CompletionStatus>")
		+ task(6, false, "echo found 1>&amp;2", "<CompletionStatus><ScanOutput Output=\"Abnormal\">found</ScanOutput></CompletionStatus>")
		+ task(7, false, "echo found", "<CompletionStatus><ScanOutput Output=\"Abnormal\">found</ScanOutput></CompletionStatus>")
		+ task(8, true, "exit 1", dependency(1, "Completed") + dependency(2, "Completed") + dependency(3, "Completed") + dependency(4, "Completed")
			+ dependency(5, "Completed") + dependency(6, "Completed") + dependency(7, "Completed") + EXIT_0)
		+ "</TESExecution>");
	// Exit 3 comes from the FailOnError task 8; the logs folder does not exist beforehand, so the
	// run must create it.
	assertEquals(output, 3, run("--function=Run", "--tasks=judge.xml", "--log=logs/run.log"));
	// Saved values are not raw exit codes: task 2 exited 5 but is saved as 1, and task 8 exited 1
	// but is saved as 3 because it stopped the flow.
	assertResults("results-judge-xml", "4 CompletedNormally", "1 CompletedAbnormally", "1 CompletedAbnormally", "0 CompletedNormally",
		"1 CompletedAbnormally", "0 CompletedNormally", "1 CompletedAbnormally", "3 CompletedAbnormally");
	final String log = read("logs/run.log");
	// Each task's stdout and stderr lines are logged under tags naming the task and the stream.
	assertTrue(log, log.contains("[TASK#1-OUT]") && log.contains("[TASK#6-ERR]") && log.contains("[TASK#8]Exit value: 3"));

	// Task 1 fails before task 2 ends normally, and task 2 writes more to stderr than its pipe holds.
	write("order.xml", "<TESExecution>" + task(1, false, "exit 2", EXIT_0)
		+ task(2, false, "sleep 1; yes x | head -c 70000 1>&amp;2; echo done", EXIT_0) + "</TESExecution>");
	// Exit 1 means a task failed without FailOnError. Task 2 writes 70000 bytes to stderr, so both
	// of its streams must be read while it runs, or it blocks and is killed after a minute.
	assertEquals(output, 1, run("--function=Run", "--tasks=order.xml"));
	assertResults("results-order-xml", "1 CompletedAbnormally", "0 CompletedNormally");
	// stdout written after the long stderr output is still kept.
	assertTrue(read("results-order-xml/result-task-2.xml").contains("<StdOUT>done"));
}

@Test
public void variablesReachTokensAndEnvironment() throws Exception {
	write("vars.xml", "<TESExecution>"
		+ task(1, false, "echo [${WHO}] [${JOB_TEST_ENV}] [${NOPE}] $WHO", EXIT_0)
		+ task(2, false, "echo $TASK1_EXITCODE $TASK1_OUTPUT", dependency(1, "Completed") + EXIT_0)
		+ "</TESExecution>");
	// The option's value is WHO=big=world, and it is split at its first '=', giving WHO the value
	// big=world.
	assertEquals(output, 0, run("--function=Run", "--tasks=vars.xml", "--var=WHO=big=world"));
	// Task 2 sees task 1's exit code and output as TASK1_EXITCODE and TASK1_OUTPUT. Task 1 printed
	// "[big=world] [from environment] [] big=world", so ${...} tokens take --var values and the
	// child's environment, an unknown ${NOPE} becomes empty, and plain $WHO also gives big=world.
	assertTrue(read("results-vars-xml/result-task-2.xml"), read("results-vars-xml/result-task-2.xml").contains(
		"<StdOUT>0 [big=world] [from environment] [] big=world\n"));
}

@Test
public void dependencyConditionsSkipAndFailOnErrorStopsTheFlow() throws Exception {
	// sub must exist before task 7 uses it as its WorkingDirectory.
	new File(folder.getRoot(), "sub").mkdir();
	// Expected flow: task 1 ends normally because task 2 has created "active"; task 3 follows it
	// and fails with 5; tasks 4 (needing 3 Normally) and 6 (needing 1 Abnormally) are skipped but
	// still saved as 1 CompletedAbnormally; task 5 runs; task 7 fails and stops the flow, and task
	// 8 after it is saved with 3.
	write("flow.xml", "<TESExecution>"
		// Task 1 ends normally only when task 2, Active on it, runs while task 1 is running.
		+ task(1, false, "sleep 1; test -f active", EXIT_0)
		+ task(2, false, "touch active", dependency(1, "Active") + EXIT_0)
		+ task(3, false, "exit 5", dependency(1, "Normally") + EXIT_0)
		+ task(4, false, "echo skipped", dependency(3, "Normally") + EXIT_0)
		+ task(5, false, "echo ran", dependency(3, "Abnormally") + EXIT_0)
		+ task(6, false, "echo skipped", dependency(1, "Abnormally") + EXIT_0)
		// Task 7 stops the flow only after task 4 has seen task 3 fail.
		+ task(7, true, "pwd; sleep 1; exit 9", dependency(3, "Completed") + "<WorkingDirectory>sub</WorkingDirectory>" + EXIT_0)
		+ task(8, false, "echo skipped", dependency(7, "Completed") + EXIT_0)
		+ "</TESExecution>");
	// Exit 3 comes from the FailOnError task 7, whose exit 9 is saved as 3.
	assertEquals(output, 3, run("--function=Run", "--tasks=flow.xml"));
	assertResults("results-flow-xml", "0 CompletedNormally", "0 CompletedNormally", "1 CompletedAbnormally", "1 CompletedAbnormally",
		"0 CompletedNormally", "1 CompletedAbnormally", "3 CompletedAbnormally", "3 CompletedAbnormally");
	// pwd printed a path ending in sub, so WorkingDirectory resolves against the run's directory.
	assertTrue(read("results-flow-xml/result-task-7.xml").contains("sub\n"));
	// No task whose condition was not met ran its script.
	assertFalse(output, output.contains("skipped"));
}

@Test
public void partialRunReusesSavedResults() throws Exception {
	// Each task appends its id to runs, so the file records which scripts ran and in what order;
	// task 2 also prints task 1's output.
	write("tree.xml", "<TESExecution>"
		+ task(1, false, "echo one; echo 1 >> runs", EXIT_0)
		+ task(2, false, "echo two $TASK1_OUTPUT; echo 2 >> runs", dependency(1, "Normally") + EXIT_0)
		+ task(3, false, "echo 3 >> runs", dependency(1, "Normally") + EXIT_0)
		+ task(4, false, "echo 4 >> runs", dependency(2, "Normally") + EXIT_0)
		+ "</TESExecution>");
	// The full run saves every result, and runs is then deleted so that it lists only what the
	// partial run executes.
	assertEquals(output, 0, run("--function=Run", "--tasks=tree.xml"));
	new File(folder.getRoot(), "runs").delete();
	// From 2 to 4 only tasks 2 and 4 run, since task 3 is not on that path; task 1's saved result
	// still supplies TASK1_OUTPUT, which gives "two one".
	assertEquals(output, 0, run("--function=Run", "--tasks=tree.xml", "--taskfrom=2", "--taskto=4"));
	assertEquals("2\n4\n", read("runs"));
	assertTrue(read("results-tree-xml/result-task-2.xml").contains("two one"));

	// Giving only one of --taskfrom and --taskto is refused.
	assertNotEquals(output, 0, run("--function=Run", "--tasks=tree.xml", "--taskfrom=2"));
	assertTrue(output, output.contains("Both arguments should be used together"));
	// Without task 3's saved result, the partial run fails and names the missing file; runs still
	// lists only 2 and 4, so neither task ran again.
	new File(folder.getRoot(), "results-tree-xml/result-task-3.xml").delete();
	assertNotEquals(output, 0, run("--function=Run", "--tasks=tree.xml", "--taskfrom=2", "--taskto=4"));
	assertTrue(output, output.contains("result-task-3.xml"));
	assertEquals("2\n4\n", read("runs"));
}

@Test
public void resultdirOptionWinsOverTheAttribute() throws Exception {
	// With only the attribute, results go under attribute/, and --resultdir then replaces it; the
	// folder name results-dir-xml comes from dir.xml.
	write("dir.xml", "<TESExecution Resultdir=\"attribute\">" + task(1, false, "true", EXIT_0) + "</TESExecution>");
	assertEquals(output, 0, run("--function=Run", "--tasks=dir.xml"));
	assertTrue(exists("attribute/results-dir-xml/result-task-1.xml"));
	assertEquals(output, 0, run("--function=Run", "--tasks=dir.xml", "--resultdir=option"));
	assertTrue(exists("option/results-dir-xml/result-task-1.xml"));
}

@Test
public void invalidOrMissingDefinitionRunsNoTask() throws Exception {
	// Two tasks with Id 1 make the file invalid, and since "ran" is never created, validation ends
	// the run before any task starts.
	write("bad.xml", "<TESExecution>" + task(1, false, "touch ran", EXIT_0) + task(1, false, "touch ran", EXIT_0) + "</TESExecution>");
	assertNotEquals(output, 0, run("--function=Run", "--tasks=bad.xml"));
	assertTrue(output, output.contains("Invalid XML"));
	assertFalse(exists("ran"));
	// A tasks file that does not exist also gives a non-zero exit value.
	assertNotEquals(output, 0, run("--function=Run", "--tasks=missing.xml"));
}

@Test
public void noArgumentRunsTheSampleWithTheDefaults() throws Exception {
	// The existing sample_execution.xml is run as it stands; SERVER and DIR come from default
	// variables, and with no --log the log goes to log/JobConsolidation.log.
	write("sample_execution.xml", "<TESExecution>" + task(0, false, "echo [$SERVER] [$DIR]", EXIT_0) + "</TESExecution>");
	assertEquals(output, 0, run());
	assertTrue(read("log/JobConsolidation.log").contains("[192.168.100.151] [Spaced Dir]"));
}

@Test
public void launcherNeedsTasksAndAKnownFunction() throws Exception {
	// Without the mandatory --tasks the run fails, and its message includes the usage listing,
	// with --resultdir=VALUE among the options.
	assertNotEquals(output, 0, run("--function=Run"));
	assertTrue(output, output.contains("--tasks") && output.contains("--resultdir=VALUE"));
	// An unknown function name fails, and the message lists the known functions, with Run among
	// them.
	assertNotEquals(output, 0, run("--function=Nope", "--tasks=x.xml"));
	assertTrue(output, output.contains("Known functions: Run"));
}

} // class
