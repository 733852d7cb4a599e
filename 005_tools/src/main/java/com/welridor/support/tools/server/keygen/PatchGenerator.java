/*
 * Builds an agent patch archive from a Patchinfo list, which generatePatchinfojson turns into a
 * JSON string. generatePatch writes that string as patchinfo.json next to copies of the given
 * files, in an agent-patch directory under the configured updates directory. It then packs that
 * directory into agent-patch.tgz beside it. Each run starts with the agent-patch directory empty.
 */
package com.welridor.support.tools.server.keygen;

import com.welridor.smartsense.commons.util.JSONParser;
import com.welridor.smartsense.commons.util.TarArchive;
import com.welridor.support.tools.server.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchGenerator {
    private static final Logger logger = LoggerFactory.getLogger(PatchGenerator.class); 

    /**
     * Configuration property that names the base directory. It must be set, because File rejects a
     * null path.
     */
    public static final String MANAGEMENT_UPDATES_DIR = "management.updates.dir";
    public static final String PATCH_BASE_DIR = "agent-patch";
    public static final String PATCH_NAME = "agent-patch.tgz";
    public static final String PATCHINFO_JSON_FILE = "patchinfo.json";
    
    private final List<Patchinfo> patchinfoList;
    Configuration config;
    
    /**
     * Loads a fresh Configuration, whereas the second constructor takes one supplied by the
     * caller.
     */
    public PatchGenerator(List<Patchinfo> patchinfoList) {
    	this.patchinfoList = patchinfoList;
    	config = new Configuration();
    }
    
    public PatchGenerator(List<Patchinfo> patchinfoList, Configuration config) {
    	this.patchinfoList = patchinfoList;
    	this.config = config;
    }
    
    public String generatePatchinfojson(){
    	List<Object> objectList = new ArrayList<Object>(patchinfoList);
    	return JSONParser.listTojson(objectList);
    }
    
    public void generatePatch(String patchinfoString, File... files) throws IOException {
    	File baseDirectory = new File(config.getProperty(MANAGEMENT_UPDATES_DIR));
    	File subDirectory = new File(baseDirectory, PATCH_BASE_DIR);
    	
    	try {
	    	// Removes files left by an earlier patch, so the archive holds only this run's
	    	// content.
	    	FileUtils.deleteDirectory(subDirectory);
	    	if (!FilenameUtils.directoryContains(baseDirectory.getAbsolutePath(), PATCH_BASE_DIR))
	    		subDirectory.mkdirs();
	    	
	    	File patchinfoFile = new File(subDirectory, PATCHINFO_JSON_FILE);
	    	FileUtils.writeStringToFile(patchinfoFile, patchinfoString);
	    	logger.info("Patch info written to: " + patchinfoFile.getAbsolutePath());
	    	
	    	// An empty file list is rejected here, after patchinfo.json has already been written.
	    	if (files.length <= 0) {
	    		throw new IOException("No files provided for generating patch");
	    	}
	    	
	    	for (File aFile : files) {
		    	FileUtils.copyFileToDirectory(aFile, subDirectory);
	    	}
	    	logger.info("key files copied to: " + subDirectory.getAbsolutePath());
		    
	    	// The archive is written to the base directory, outside the directory being
	    	// compressed, so it does not include itself.
	    	TarArchive finalPatch = new TarArchive( 
	    			new File(baseDirectory.getAbsolutePath(), PATCH_NAME));
		    finalPatch.relativeCompress(subDirectory);
		    logger.info("Patch created : " + finalPatch.getAbsolutePath());
	    	
    	} catch (IOException e) {
			logger.error("failed to generate patch", e);
			throw e;
		} 	
    }
}
