/*
 * Completion condition of a task: an exit code range, an output text to scan for, or both;
 * validate requires at least one.
 */
package com.jalverel.toolkit.executionxml;

import javax.xml.bind.annotation.XmlElement;

public class TESTaskCompletionStatus {
    @XmlElement(name = "ScanOutput", required = true)
    public TESTaskCompletionStatusScanOutput ScanOutput = null;

    @XmlElement(name = "ExitCode", required = true)
    public TESTaskCompletionStatusExitCode ExitCode = null;
}
