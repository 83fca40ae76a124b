/*
 * Maps an executions XML file through JAXB, holding the task array and an optional result
 * directory attribute. FromXML unmarshals a file and names the object after it, and toXML marshals
 * it back to formatted XML. validate first requires Tasks to be non-null, then runs four checks
 * over it, logging each problem before throwing one generic exception. The nested enums supply the
 * values allowed in dependency conditions and completion results.
 */
package com.jalverel.toolkit.executionxml;

import com.jalverel.toolkit.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

@XmlRootElement(name = "TESExecution")
public class TESExecution {
    /**
     * Accepted values of a dependency's Completed attribute.
     */
    public static enum TaskCompletionEnum { Completed, Normally, Abnormally, Active };
    /**
     * Accepted values for an exit code Result and a scan output Output.
     */
    public static enum TaskOutputEnum { Normal, Abnormal };
    
    static final Logger logger = Logger.getLogger(TESExecution.class);

    @XmlAttribute(name = "Resultdir", required = false)
    private String  Resultdir = null;

    @XmlElement(name = "Task", required = true)
    public TESTask[] Tasks = null;
    
    /**
     * Not mapped to XML; FromXML sets it from the file name.
     */
    @XmlTransient
    private String Name = "";
    
    
    /**
     * Returns null when the file is missing or cannot be unmarshalled; the error is logged rather
     * than thrown, so callers must check for null.
     */
    public static TESExecution FromXML(String filePath) {
        TESExecution execution = null;
        
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(TESExecution.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // try-with-resources closes the stream even when unmarshalling fails.
            try (FileInputStream stream = new FileInputStream(filePath)) {
                execution = (TESExecution) jaxbUnmarshaller.unmarshal(stream);
            }
            logger.debug("Executions XML file '" + filePath + "' successfully unmarshalled");
            
            execution.setName(filePath);
            
            // The file is read a second time only to log its raw content at debug level.
            String fileContent = Utils.readFile(filePath);
            logger.debug(fileContent);
            
        } 
        catch (JAXBException ex) {
            logger.error("Exception deserializing executions XML file '" + filePath + "'", ex);
        }
        catch (FileNotFoundException ex) {
            logger.error("File '" + filePath + "' does not exist", ex);
        }
        catch (Exception ex) {
            logger.error("Exception reading executions XML file '" + filePath + "'", ex);
        }
        
        return execution;
    }

    
    public String getName() {
        return Name;
    }

    
    /**
     * Keeps only the last path element and replaces every dot, so "conf/jobs.xml" becomes
     * "jobs-xml".
     */
    public void setName(String filePath) {
        String fileName = new File (filePath).getName();
        Name = fileName.replace('.', '-');
    }

    
    /**
     * Returns an empty string when marshalling fails; the failure is only logged.
     */
    public String toXML() {
        String xmlString = "";

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(TESExecution.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            // output pretty printed
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter sw = new StringWriter();
            jaxbMarshaller.marshal(this, sw);

            xmlString = sw.toString();
        } 
        catch (JAXBException ex) {
            logger.error("Exception serializing executions object to XML", ex);
        }
        
        return xmlString;
    }

    
    public void validate() throws Exception {
        // Checked first because every helper below iterates Tasks.
        if (Tasks == null) throw new Exception ("Invalid XML: no <Task> defined");
        int[] taskIds = this.getTasksIds();
        
        // Each check is stored in its own variable before they are combined, so one call logs
        // every kind of problem instead of stopping at the first failure.
        boolean allXMLTagsPresent = allXMLTagsPresent();
        boolean duplicatedTaskIds = duplicatedTaskIds(taskIds);
        boolean dependenciesExist = dependenciesExist(taskIds);
        boolean isCompletionStatusValid = isCompletionStatusValid();
        // duplicatedTaskIds returns true when it finds a problem, so it is negated; the other
        // checks return true when valid.
        boolean isValid = allXMLTagsPresent && !duplicatedTaskIds && dependenciesExist && isCompletionStatusValid;
        if (!isValid) throw new Exception ("Invalid XML: configured properties are not correct");
    }

    
    /**
     * Ids in the same order as Tasks, with duplicates kept.
     */
    private int[] getTasksIds() {
        int cont = 0;
        
        int[] res = new int[Tasks.length];
        for (TESTask task : Tasks) {
            res[cont++] = task.Id;
        }
        
        return res;
    }
    
    
    /**
     * Logs, at debug level only, each task that lacks a Command, Parameters or completion
     * condition.
     */
    private boolean allXMLTagsPresent() {
        boolean ok = true;
        
        for (TESTask task : Tasks) {
            if (task.Command == null || task.Command.trim().equals("")) 
                logger.debug("Task id '" + task.Id + "' do not have <Command> defined");

            if (task.Parameters == null || task.Parameters.trim().equals("")) 
                logger.debug("Task id '" + task.Id + "' do not have <Parameters> defined");
            
            if (task.CompletionStatus == null) {
                logger.debug("Task id '" + task.Id + "' do not have <CompletionStatus> defined");
            }
            else {
                if (task.CompletionStatus.ExitCode == null && task.CompletionStatus.ScanOutput == null)
                    logger.debug("Task id '" + task.Id + "' do not have <ExitCode> nor <ScanOutput> defined");
            }
        }
        
        return ok;
    }
    
    
    /**
     * Counts occurrences per Id and returns true when any count exceeds one; for Ids [1,2,2] the
     * map becomes {1:1, 2:2} and one duplicate is logged.
     */
    private boolean duplicatedTaskIds(int[] taskIds) {
        int duplicatesCount = 0;
        Map<Integer, Integer> duplicates = new HashMap<Integer, Integer>();
        
        for (int taskId : taskIds) {
            int idCount = 0;
            
            if (duplicates.containsKey(taskId))
                idCount = duplicates.get(taskId);
            
            // Pre-increment stores the updated count, so an Id seen once is stored as 1.
            duplicates.put(taskId, ++idCount);
        }
        
        for (Map.Entry<Integer, Integer> entry : duplicates.entrySet()) {
            int taskId = entry.getKey();
            int idCount = entry.getValue();
            
            if (idCount > 1) {
                duplicatesCount++;
                logger.error("Task id '" + taskId + "' is defined more than once");
            }
        }
        
        return (duplicatesCount > 0);
    }

    
    /**
     * Rejects a task that depends on itself, a dependency on an Id not in taskIds, and a
     * dependency with a null Completed condition. Every offending task is logged before the method
     * returns.
     */
    private boolean dependenciesExist(int[] taskIds) {
        boolean ok = true;
        
        List<Integer> taskIdsList = new ArrayList<Integer>();
        // Boxed into a list so contains can do the lookups.
        for (int id : taskIds) taskIdsList.add(id);
        
        for (TESTask task : Tasks) {
            if (task.TaskDependencies != null) {
                List<Integer> depIdsList = new ArrayList<Integer>();
                for (TESTaskDependency dependency : task.TaskDependencies) {
                    depIdsList.add(dependency.TaskID);
                }
                if (depIdsList.contains(task.Id)) {
                    logger.error("Task " + task.Id + " cannot have a dependency on itself");
                    ok = false;
                }
                
                for (TESTaskDependency dependency : task.TaskDependencies) {
                    if (!taskIdsList.contains(dependency.TaskID)) {
                        logger.error("Task " + task.Id + " has a dependency on the unexistent task " + dependency.TaskID);
                        ok = false;
                    }
                    
                    if (dependency.Completed == null) {
                        logger.error("Task " + task.Id + " has a dependency on task " + dependency.TaskID + " with an invalid condition "
                                        + "(Accepted: " + TaskCompletionEnum.Active.toString() + "," + TaskCompletionEnum.Completed.toString() + "," + 
                                        TaskCompletionEnum.Abnormally.toString() + "," + TaskCompletionEnum.Normally.toString() + ")");
                        ok = false;
                    }
                }
            }
        }
        
        return ok;
    }
    
    
    /**
     * For each task with a CompletionStatus, at least one of ExitCode or ScanOutput is required.
     * An ExitCode needs a non-null Result and RangeFrom not above RangeTo: 5 to 2 fails, 3 to 3
     * passes. A ScanOutput needs a non-null Output and non-blank text. Tasks without a
     * CompletionStatus pass this check.
     */
    private boolean isCompletionStatusValid() {
        boolean ok = true;
        
        for (TESTask task : Tasks) {
            if (task.CompletionStatus != null) {
                TESTaskCompletionStatusExitCode exitCode = task.CompletionStatus.ExitCode;
                TESTaskCompletionStatusScanOutput scanOutput = task.CompletionStatus.ScanOutput;
                
                if (exitCode == null && scanOutput == null) {
                    logger.error("Task " + task.Id + " has neither ExitCode nor ScanOutput");
                    ok = false;
                }
                
                if (exitCode != null) {
                    if (exitCode.Result == null) {
                        logger.error("Task " + task.Id + " has an ExitCode with an invalid 'Result' (Accepted:" + TaskOutputEnum.Normal.toString() + ")");
                        ok = false;
                    }
    
                    if (exitCode.RangeFrom > exitCode.RangeTo) {
                        logger.error("Task " + task.Id + " has an ExitCode with a RangeFrom (" + exitCode.RangeFrom + ") greather than RangeTo (" + exitCode.RangeTo + ")");
                        ok = false;
                    }
                }
                
                if (scanOutput != null) {
                    if (scanOutput.Output == null) {
                        logger.error("Task " + task.Id + " has a ScanOutput with an invalid 'Output' (Accepted:" + TaskOutputEnum.Normal.toString() + "," + TaskOutputEnum.Abnormal.toString() + ")");
                        ok = false;
                    }
                    
                    if (scanOutput.TextToSearch == null || scanOutput.TextToSearch.trim().equals("")) {
                        logger.error("Task " + task.Id + " has a ScanOutput with an empty text to search");
                        ok = false;
                    }
                }                
            }
        }
        
        return ok;
    }

    
    /**
     * Gets the resultdir attribute of the XML file.
     */
    public String getResultdir() {
        return Resultdir;
    }
    
    /**
     * Sets the resultdir value
     */
    public void setResultdir(String resultdir) {
        this.Resultdir = resultdir;
    }
}
