/*
 * Holds one task's outcome and moves it to and from XML with JAXB. The outcome is the task's Id,
 * exit value, status, and captured output and error. getResultXMLName builds the file path, and
 * both saveToXMLFile and loadFromXML use it, so a result saved with a given dir, execution name
 * and Id is reloaded with the same three values. Reading turns off DTD and external entity support
 * in the stream reader.
 */
package com.jalverel.toolkit.execution;

import com.jalverel.toolkit.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Serializable execution result
 */
@XmlRootElement( name = "TESExecutionResult" )
public class ExecutionResult {

	static final Logger logger = Logger.getLogger(ExecutionResult.class);	
	
	@XmlElement(name = "TaskId", required = true)
	private int taskId = 0;

	@XmlElement(name = "ResultValue", required = true)
	private int resultValue = 0;

	@XmlElement(name = "TaskSystemExecutionStatus", required = true)
	private TaskSystemExecution.TaskSystemExecutionStatusEnum completionStatus = TaskSystemExecution.TaskSystemExecutionStatusEnum.None;

	@XmlElement(name = "StdOUT", required = true)
	private String stdout = "";

	@XmlElement(name = "StdERR", required = true)
	private String stderr = "";

	/**
	 * Calculates execution result XML filename
	 */
	private static String getResultXMLName(String dir, String executionName, int taskId) {
		// A null or empty name gives results-execution, and otherwise results-<name>; a null or
		// empty dir means the working directory. For example, dir out, name nightly and task 3
		// give the absolute form of out/results-nightly/result-task-3.xml.
		if(executionName==null || executionName.isEmpty())
			executionName="results-execution";
		else
			executionName="results-" + executionName;

	    if(dir == null || dir.isEmpty())
        	dir=".";
	    
	    
		File xmlFileName = new File(dir + File.separator + executionName + File.separator + 
										"result-task-" + taskId + ".xml" );
		
		//Create subdirectories as needed			 
		File xmlpath = xmlFileName.getAbsoluteFile().getParentFile();
		// The folder is created even when only reading. A failed mkdirs is only logged, and the
		// later open fails on its own.
		if( !xmlpath.exists() || !xmlpath.isDirectory() ) {
			boolean ok = xmlpath.mkdirs();
			if(!ok) {
				logger.warn("Unable to make directory " + xmlpath.getAbsolutePath());
			}
		}
		
		return xmlFileName.getAbsolutePath();
	}
	
	/**
	 * Loads execution result data from defined XML file
	 */
	public static ExecutionResult loadFromXML( String dir, String executionName , int taskId ) throws Exception {
			return getExecutionResultFromXML(getResultXMLName(dir, executionName, taskId));
	}

	/**
	 * Loads execution result data from defined XML file
	 */
	private static ExecutionResult getExecutionResultFromXML( final String filePath ) throws Exception {
		ExecutionResult result = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(ExecutionResult.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// try-with-resources closes the stream once unmarshalling ends.
			try (FileInputStream stream = new FileInputStream(filePath)) {
				// DTDs and external entities are not resolved while reading result files
				XMLInputFactory xif = XMLInputFactory.newFactory();
				xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				XMLStreamReader xsr = xif.createXMLStreamReader(stream);
				result = (ExecutionResult) jaxbUnmarshaller.unmarshal(xsr);
			}
			// On success, the whole file is also read a second time and logged at debug level.
			logger.debug("Existing execution Result XML file '" + filePath + "' successfully loaded");
			
			{
				String fileContent = Utils.readFile(filePath);
				logger.debug(fileContent);				
			}
			
		} catch(JAXBException ex) {
			// Each failure is logged and rethrown unchanged, and JAXB errors are also printed to
			// stderr.
			logger.error("Exception deserializing execution result XML file '" + filePath + "'", ex);
			System.err.println("Exception deserializing execution result XML file '" + filePath + "'");
			throw ex; 
		} catch(FileNotFoundException ex) {
			logger.error("Execution Results file '"	+ filePath	+ "' does not exist", ex);
			throw ex; 			
		} catch(Exception ex) {
			logger.error("Exception reading execution result XML file '" + filePath + "'", ex);
			throw ex; 
		}
		
		return result;
	}

	//XML serialization requires a default constructor
	public ExecutionResult() {
		super();
	}
	
	/**
	 * The output strings are stored as given. process_result later calls trim on them, so they
	 * need to be non-null.
	 */
	public ExecutionResult(int taskId, int resultValue, TaskSystemExecution.TaskSystemExecutionStatusEnum completionStatus, String stdout, String stderr) {
		super();
		this.taskId = taskId;
		this.resultValue = resultValue;
		this.completionStatus = completionStatus;
		this.stdout = stdout;
		this.stderr = stderr;
	}

	/**
	 * Serializes execution result to XML file
	 */
	public void saveToXMLFile(String dir, String executionName) {		
		PrintWriter xmlFile = null;
		try {
			String xmlFileName = getResultXMLName(dir, executionName, this.taskId); 
			String xml =  this.toXML();
			// toXML returns an empty string on failure, never null, so the writer is opened
			// whenever the path is valid.
			if(xml!=null) {
				xmlFile = new PrintWriter(xmlFileName);
			}
			xmlFile.println(xml);
			logger.debug("Execution result for task '" + this.taskId + "' saved to XML file '" + xmlFileName + "'");		
		} catch(java.io.FileNotFoundException ex) {
			// A file that cannot be opened is only logged, and the caller gets no signal.
			logger.error("Exception serializing execution result object to XML", ex);
		} finally {
			if( xmlFile!=null ) {
				xmlFile.close();
			}
		}

	}	

	/**
	 * Writes execution result to XML String
	 */
	public String toXML() {
		// An empty string is returned when marshalling fails, and a new JAXBContext is created on
		// every call.
		String xmlString = "";
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(ExecutionResult.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			
			StringWriter sw = new StringWriter();
			jaxbMarshaller.marshal(this, sw);			
			
			xmlString = sw.toString();
            
		} catch (JAXBException ex) {
			logger.error("Exception serializing execution result object to XML", ex);
		}
		return xmlString;
	}

	
	public int getTaskId() {
		return taskId;
	}

	public int getResultValue() {
		return resultValue;
	}

	/**
	 * Read by the planner to decide whether to request a stop and to compute the global exit
	 * value.
	 */
	public TaskSystemExecution.TaskSystemExecutionStatusEnum getCompletionStatus() {
		return completionStatus;
	}

	public String getStdOut() {
		return stdout;
	}

	public String getStdErr() {
		return stderr;
	}
	
}
