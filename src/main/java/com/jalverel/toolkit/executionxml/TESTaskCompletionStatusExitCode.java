/*
 * Exit code condition: a Result plus a RangeFrom to RangeTo pair, which validate requires in
 * non-decreasing order.
 */
package com.jalverel.toolkit.executionxml;

import javax.xml.bind.annotation.XmlAttribute;

public class TESTaskCompletionStatusExitCode {
    @XmlAttribute(name = "Result", required = true)
    public TESExecution.TaskOutputEnum Result = TESExecution.TaskOutputEnum.Normal;

    @XmlAttribute(name = "RangeFrom", required = true)
    public int RangeFrom = 0;

    @XmlAttribute(name = "RangeTo", required = true)
    public int RangeTo = 0;
}
