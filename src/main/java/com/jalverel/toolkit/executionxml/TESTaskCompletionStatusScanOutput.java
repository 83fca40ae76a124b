/*
 * Output scan condition: the element's text content is the text to search for, and its Output
 * attribute gives the result.
 */
package com.jalverel.toolkit.executionxml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class TESTaskCompletionStatusScanOutput {
    /**
     * JAXB needs this no-argument constructor because another constructor is declared.
     */
    public TESTaskCompletionStatusScanOutput() { }
    
    public TESTaskCompletionStatusScanOutput(TESExecution.TaskOutputEnum output, String text) {
        Output = output;
        TextToSearch = text;
    }
    
    @XmlAttribute(name = "Output", required = true)
    public TESExecution.TaskOutputEnum Output = TESExecution.TaskOutputEnum.Normal;
    
    @XmlValue
    public String TextToSearch = "";
}
