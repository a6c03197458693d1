package belvadex.hiapi;

import belvadex.gui.GUI;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.crypto.HASH;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Base64;
import belvadex.lib.utils.Filesystem;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class Elements {

    public class Element {
		public static final int INPUT_FILE=1;
		public static final int INPUT_HASH=2;
		public static final int INPUT_INLINE=4;
		/**
		 * The value 6 shares its bits with INPUT_HASH and INPUT_INLINE, so in matches() a URL
		 * element passes whenever the input mask includes either of those types, even if INPUT_URL
		 * itself is not in the mask.
		 */
		public static final int INPUT_URL=6;
		public static final int INPUT_NONE=8;

		public static final int OUTPUT_FILE=1;
		public static final int OUTPUT_INLINE=2;
		public static final int OUTPUT_FOLDER=4;
		public static final int OUTPUT_NONE=8;

		private static final int TIMEOUT_DEFAULT=30000;

		public int m_inputType=INPUT_NONE;
		public boolean m_inputDataIsOnlineText=false;
		public int m_attachedInputType=INPUT_NONE;
		public int m_outputType=OUTPUT_NONE;
		public Map<String, String> m_inputConfig;

        // Input vars
		byte[] m_inputBin;
		String m_inputFilename;
		String m_inputUrl;
		public boolean getInputDataIsOnlineText()
		{
			return m_inputDataIsOnlineText;
		}
		public int getInputType()
		{
			return m_inputType;
		}
		public int getOutputType()
		{
			return m_outputType;
		}
		public int getAttachedInputType()
		{
			return m_attachedInputType;
		}
		
		/**
		 * INPUT_URL has no label here and is written as "in_?/".
		 */
		public String describe()
		{
			StringBuffer describe=new StringBuffer();
			if (m_inputType==INPUT_FILE)
				describe.append("in_file/");
			else if (m_inputType==INPUT_HASH)
				describe.append("in_hash/");
			else if (m_inputType==INPUT_INLINE)
				describe.append("in_inline/");
			else if (m_inputType==INPUT_NONE)
				describe.append("in_none/");
			else
				describe.append("in_?/");
			if (m_attachedInputType==INPUT_FILE)
				describe.append("attach_file/");
			else if (m_attachedInputType==INPUT_HASH)
				describe.append("attach_hash/");
			else if (m_attachedInputType==INPUT_INLINE)
				describe.append("attach_inline/");
			else if (m_attachedInputType==INPUT_NONE)
				describe.append("attach_none/");
			else
				describe.append("attach_?/");
			if (m_outputType==Element.OUTPUT_FILE)
				describe.append("out_file");
			else
			if (m_outputType==Element.OUTPUT_INLINE)
				describe.append("out_inline");
			else if (m_outputType==Element.OUTPUT_NONE)
				describe.append("out_none");
			else if (m_outputType==Element.OUTPUT_FOLDER)
				describe.append("out_folder");
			else
				describe.append("out_?");
			return describe.toString();
		}
		
		String m_inputDefaultExtension=null;

		// Attached input vars
		byte[] m_attachedInputBin;
		String m_attachedInputFilename;

		// Output vars
		
		/** Name of the output file or folder */
		String m_outputFilename;
		
		byte[] m_outputBin=null;
				
		ByteArrayOutputStream m_outputStream=null;
		
		String m_outputDefaultExtension=null;

		/**
		When true, inline output is returned Base64 encoded; otherwise it is returned as UTF-8 text. */  		
		boolean m_binaryResult=true;

		public Element()
		{
		}

		public Element constructInputUrl(String url)
		{
			m_inputType=Element.INPUT_URL;
			m_inputUrl=url;
			return this;
		}
		public Element constructInputFile(String filename){
			m_inputType=Element.INPUT_FILE;
			m_inputFilename=filename;
			return this;
		}
		
		public Element constructAttachedInputFile(String filename){
			m_attachedInputType=Element.INPUT_FILE;
			m_attachedInputFilename=filename;
			return this;
		}
		
		public Element constructInputHash(String hash){
			m_inputType=Element.INPUT_HASH;
			// The hash arrives Base64 encoded and is stored decoded. getInputHash() returns these
			// bytes without hashing them again.
			m_inputBin=Base64.decode(hash);
			return this;
		}
		
		public Element constructInputInlineString(String inline){
			m_inputType=Element.INPUT_INLINE;
			// getBytes() uses the platform default charset, while the non-binary inline result is
			// decoded as UTF-8.
			m_inputBin=inline.getBytes();
			m_inputDataIsOnlineText=true;
			return this;
		}
		
		public Element constructAttachedInputInlineString(String inline){
			m_attachedInputType=Element.INPUT_INLINE;
			m_attachedInputBin=inline.getBytes();
			return this;
		}

		public Element constructInputInlineBin(String inline){
			m_inputType=Element.INPUT_INLINE;
			m_inputBin=Base64.decode(inline);
			return this;
		}
		
		public Element constructAttachedInputInlineBin(String inline){
			m_attachedInputType=Element.INPUT_INLINE;
			m_attachedInputBin=Base64.decode(inline);
			return this;
		}

		public Element constructAttachedInputNone(){
			m_attachedInputType=Element.INPUT_NONE;
			return this;
		}

		public Element constructOutputFile(String filename){
			m_outputType=Element.OUTPUT_FILE;
			m_outputFilename=filename;
			return this;
		}
		
		public Element constructOutputFolder(String filename){
			m_outputType=Element.OUTPUT_FOLDER;
			m_outputFilename=filename;
			return this;
		}
		
		public Element constructOutputInline(){
			m_outputType=Element.OUTPUT_INLINE;
			return this;
		}
		public Element constructOutputNone(){
			m_outputType=Element.OUTPUT_NONE;
			return this;
		}
		
		/**
		They are used in the file selection dialogs and to build the output file name when output type is a folder; 
		*/
		public Element constructDefaultExtension(String inputExtension, String outputExtension)
		{
			m_inputDefaultExtension=inputExtension;
			m_outputDefaultExtension=outputExtension;
			return this;
		}
		
		/** 
		For stuff again which is interactive and which can operate in graphical mode, this is the place to do stuff/
		like opening dialog boxes.
	   */
		public void prepare() throws i18nE
		{
			// Special case, allow selection of file interactively.
			if (m_inputType==Element.INPUT_FILE && "*gui".equals(m_inputFilename))
			{
				// "*gui" marks the input to be picked in a dialog. The output dialog is only shown
				// in that case, so a plain file input keeps the output name it was given.
				m_inputFilename=GUI.selectInputFile(m_inputDefaultExtension);

				if (m_outputType==Element.OUTPUT_FILE)
				{
					m_outputFilename=GUI.selectOutputFile(m_outputDefaultExtension, null);
				}
			}
		}
		public void setBinaryResult(boolean binary)
		{
			m_binaryResult=binary;
		}
		public boolean isBinaryResult()
		{
			return m_binaryResult;
		}
		public InputStream getInputContentAsStream() throws Exception
		{
			if (m_inputType==Element.INPUT_URL)
			{
				byte []res=Utils.getHttp(m_inputUrl, TIMEOUT_DEFAULT);
				return new ByteArrayInputStream(res);
			}
			if (m_inputType==Element.INPUT_FILE)
			{
				return new FileInputStream(new File(m_inputFilename));
			}
			else if (m_inputType==Element.INPUT_INLINE)
			{
				return new ByteArrayInputStream(m_inputBin);
			}
			else if (m_inputType==Element.INPUT_HASH)
			{
				throw new Exception("Trying to read content from hash entry");
			}
			// INPUT_NONE gives null rather than an empty stream. Callers must close the returned
			// FileInputStream.
			return null;
		}
		public InputStream getAttachedInputContentAsStream() throws Exception
		{
			if (m_attachedInputType==Element.INPUT_FILE)
			{
				return new FileInputStream(new File(m_attachedInputFilename));
			}
			else if (m_attachedInputType==Element.INPUT_INLINE)
			{
				return new ByteArrayInputStream(m_attachedInputBin);
			}
			return null;
		}
		public byte[] getInputContentAsByteArray() throws Exception
		{
			// Get input from www
			if (m_inputType==Element.INPUT_URL)
			{
				return Utils.getHttp(m_inputUrl, TIMEOUT_DEFAULT);
			}
			// Get input from file
			if (m_inputType==Element.INPUT_FILE)
			{
				return Filesystem.readFileContents(m_inputFilename);
			}
			// Get input from inline
			else if (m_inputType==Element.INPUT_INLINE)
			{
				// The internal array is returned, not a copy, so callers that modify it change
				// this element.
				return m_inputBin;
			}
			// Shouldn't have come here, but just in case, raise an exception
			else if (m_inputType==Element.INPUT_HASH)
			{
				throw new Exception("Trying to read content from hash entry");
			}
			// If input is none, return null
			return null;
		}
		public byte[] getAttachedInputContentAsByteArray() throws Exception
		{
			if (m_attachedInputType==Element.INPUT_FILE)
			{
				return Filesystem.readFileContents(m_attachedInputFilename);
			}
			// Get input from inline
			else if (m_attachedInputType==Element.INPUT_INLINE)
			{
				return m_attachedInputBin;
			}
			return null;
		}

		public byte[] getInputHash() throws Exception
		{
			// Get input from www
			if (m_inputType==Element.INPUT_URL)
			{
				// The URL is downloaded again on every call, so this repeats the fetch done by the
				// content getters.
				return HASH.hash(getInputContentAsByteArray(), Parameter.getValue("signature-hashalgo"));
			}
			if (m_inputType==Element.INPUT_FILE)
			{
				// For files, the file name is passed to HASH.hash rather than the bytes.
				return HASH.hash(m_inputFilename, Parameter.getValue("signature-hashalgo"));
			}
			// Get input from inline
			else if (m_inputType==Element.INPUT_INLINE)
			{
				return HASH.hash(m_inputBin, Parameter.getValue("signature-hashalgo"));
			}
			// Or return it directly
			else if (m_inputType==Element.INPUT_HASH)
			{
				return m_inputBin;
			}
			return null;
		}
		public byte[] getAttachedInputHash() throws Exception
		{
			if (m_attachedInputType==Element.INPUT_FILE)
			{
				return HASH.hash(m_attachedInputFilename, Parameter.getValue("signature-hashalgo"));
			}
			// Get input from inline
			else if (m_attachedInputType==Element.INPUT_INLINE)
			{
				return HASH.hash(m_attachedInputBin, Parameter.getValue("signature-hashalgo"));
			}
			// Or return it directly
			else if (m_attachedInputType==Element.INPUT_HASH)
			{
				return m_attachedInputBin;
			}
			return null;
		}
		public String getInputFilename()
		{
			return m_inputFilename;
		}
		/**
		 * In the folder case this changes the element: the input file name, plus the default
		 * extension if there is one, is appended and the type becomes OUTPUT_FILE. Later calls
		 * then return the same path without appending again. Example: folder "out", input
		 * "/a/b.txt" and extension "sig" give "out" + separator + "b.txt.sig".
		 */
		private String getOutputFilename() throws Exception
		{
			if (m_outputType==Element.OUTPUT_FILE)
			{
				return m_outputFilename;
			}

			// Handling case in which input is file and output is folder.
			// In this case we construct the output file name as 
			// folder/inputname.extension
			if (m_outputType==Element.OUTPUT_FOLDER && m_inputType==Element.INPUT_FILE)
			{
				// Convert the output in a file
				m_outputFilename+=File.separator+new File(m_inputFilename).getName();
				if (m_outputDefaultExtension!=null)
				{					
					m_outputFilename+="."+m_outputDefaultExtension;
				}
				
				// Set output type to file
				m_outputType=Element.OUTPUT_FILE;
				return m_outputFilename;
			}
			
			// This is reached for OUTPUT_NONE and OUTPUT_INLINE, and for a folder whose input is
			// not a file.
			throw new Exception("getOutputFilename() with bad args");
		}

		/** This function is to get an output stream that can be used to write to. In case of writing to file it opens an FileOutputStream. 
		 * In the case of writing to memory (inline) it opens a ByteArrayOutputSteam. This function is
		 * mostly useful for moving content around.
		 */
		
		public OutputStream getOutputStreamForWriting() throws Exception
		{
			if (m_outputType==Element.OUTPUT_INLINE)
			{
				// Each call replaces the stream, so data written to an earlier stream is no longer
				// returned by the inline getters.
				m_outputStream=new ByteArrayOutputStream();
				return m_outputStream;
			}
			else
			{
				// Anything not inline goes through getOutputFilename(), which may turn a folder
				// output into a file, or throw.
				return new FileOutputStream(getOutputFilename());
			}
		}		
		public String getOutputInlineContent() throws Exception
		{
			if (m_outputType==Element.OUTPUT_INLINE)
			{
				byte []data=null;
				// If both are set, m_outputBin overrides the stream contents.
				if (m_outputStream!=null)
					data=m_outputStream.toByteArray();
				if (m_outputBin!=null)
					data=m_outputBin;

				if (m_binaryResult)
					return new String(Base64.encode(data));
				else
				{
					String output=new String(data, "UTF-8");
					Tracer.trace("getOutputInlineContent() end");
					return output;
				}
			}
			else				
			{
				throw new Exception("getOutputInlineContent() called without OutputInline data");
			}
		}
		public byte[] getOutputInlineContentAsByteArray() throws Exception
		{
			if (m_outputType==Element.OUTPUT_INLINE)
			{
				byte []data=null;
				if (m_outputStream!=null)
					data=m_outputStream.toByteArray();
				if (m_outputBin!=null)
					data=m_outputBin;
				Tracer.trace("getOutputInlineContentAsByteArray() end");
				return data;
			}
			else				
			{
				throw new Exception("getOutputInlineContentAsByteArray() called without OutputInline data");
			}
		}

		public void setOutputContent(byte[] out) throws Exception
		{
			if (m_outputType==Element.OUTPUT_INLINE)
			{
				// The array is stored by reference and is returned as-is by the inline getters.
				m_outputBin=out;
			}
			else
			{
				Filesystem.writeContentsToFile(getOutputFilename(), out);
			}			
		}

		/**
		 * The map is kept by reference, so later changes made by the caller are visible here.
		 */
		public Element constructInputConfig(Map<String,String> inputConfig) {
			m_inputConfig = inputConfig;
			return this;
		}
		public Map<String,String> getInputConfig(){
			return m_inputConfig;
		}
	}

    private ArrayList<Element>m_elements=new ArrayList<Element>();

	public Elements()
	{
	}
	public void add(Element element)
	{
		m_elements.add(element);
	}
	/**
	 * Element is an inner class and needs an enclosing Elements instance, so this creates one
	 * bound to this collection without adding it.
	 */
	public Element create()
	{		
		return new Element();
	}
	
	public ArrayList<Element> createFromFolder(String folder)
	{
		ArrayList<Element> ret=new ArrayList<Element>();

		// Only regular files are listed, with no recursion into subfolders. listFiles returns null
		// when the path is not a folder or cannot be read.
		File[] files=new File(folder).listFiles(new java.io.FileFilter() {@Override
		public boolean accept(File file) {
			return file.isFile();
		}});
		// carpeta inexistente o que no es carpeta: ningun fichero
		if (files == null)
			return ret;
		
	    // The new elements have OUTPUT_NONE and no attachment, and they are not added to this
	    // collection. The caller must configure each one and call add().
	    for (File f : files)	    	
	    {
			Element element=new Element();
			element.constructInputFile(f.getAbsolutePath());
			ret.add(element);
	    }
		return ret;
	}
		
	public ArrayList<Element> getElements()
	{
		return m_elements;
	}
	/** 
	 * This function can be used by each operation class to test whether the parameters that it receives
	 * as an input correspond with that that object expectde. If not, an exception will be thrown. 
	 * @param allowed_inputs Inputs that the class can handle. Use OR to combine types of inputs.
	 * @param allowed_attached_inputs Attached data inputs that that the class can handle. Use OR to combine types of inputs.
	 * @param allowed_outputs Outputs that the class can handle. Use OR to combine types of outputs.
	 * @throws i18nE
	 */
	public void matches(int allowed_inputs, int allowed_attached_inputs, int allowed_outputs) throws i18nE
	{
	    for (Elements.Element element: getElements())
    	{
	    	// Every element must share at least one bit with all three masks. An empty list always
	    	// passes. Elements keep INPUT_NONE as the attached type unless it is set, so the
	    	// attached mask must include INPUT_NONE to accept them.
	    	if ((element.getInputType() &allowed_inputs)==0 ||
	    	    (element.getAttachedInputType() &allowed_attached_inputs)==0 ||	    	    
	    	    (element.getOutputType() & allowed_outputs)==0)
	    	{
				// No debe permitir procesar
				throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS", element.describe()+" is not an allowed type for this operation"));
	    	}
    	}
	}

	public int size() {
		return m_elements.size();
	}

	public Element get(int i) {
		return m_elements.get(i);
	}
}
