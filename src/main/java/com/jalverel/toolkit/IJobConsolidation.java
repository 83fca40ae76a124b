/*
 * Declares the command-line options as constant pattern fields, each marked @RegisterPattern, so
 * an implementing class inherits them and reads what the user passed by looking up the field. The
 * option text is the first argument and the help text is the second. --tasks is the only pattern
 * built with true as its third argument.
 */
package com.jalverel.toolkit;

import com.jalverel.RegisterPattern;
import com.jalverel.batch.GetOptLongStringPattern;

/**
 * The IJobConsolidation interface.
 *
 * All execution parameters declared here.
 *
 */

@SuppressWarnings("hiding")
public interface IJobConsolidation {

  @RegisterPattern
  public final GetOptLongStringPattern tasks = new GetOptLongStringPattern("--tasks", "Task Execution XML file to process", true);

  /**
   * May be given several times, and JobConsolidation reads every occurrence through
   * getFoundPatterns.
   */
  @RegisterPattern
  public final GetOptLongStringPattern var = new GetOptLongStringPattern("--var", "Variables to supply to the processing xml file. I.E --var=foo=bar --var=myvar=true", false);

  @RegisterPattern
  public final GetOptLongStringPattern sample = new GetOptLongStringPattern("--sample", "If true, a sample execution XML (sample_execution.xml) file will be created. I.E --sample=true", false);

  /**
   * --taskfrom and --taskto take numeric task Ids, parsed with Integer.parseInt, and
   * JobConsolidation rejects a run that gives only one of them.
   */
  @RegisterPattern
  public final GetOptLongStringPattern taskFrom = new GetOptLongStringPattern("--taskfrom", "Optional. Indicates that execution should start on the indicated task. Non-executed tasks will have the same execution result as in the previous execution.", false);

  @RegisterPattern
  public final GetOptLongStringPattern taskTo = new GetOptLongStringPattern("--taskto", "Optional. Indicates that execution should finish on the indicated task. Non-executed tasks will have the same execution result as in the previous execution.", false);

  /**
   * The option text is --resultdir, while the field is named resultsdir.
   */
  @RegisterPattern
  public final GetOptLongStringPattern resultsdir = new GetOptLongStringPattern("--resultdir", "Optional. To allow for the results data for each task(s) to be set to a different location. Default is current working directory.", false);

} // class
