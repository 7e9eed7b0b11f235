package com.cyrelix.nea.core.cxtab;

import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.CommandExecuter;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressCSVFile
{
	private static Logger logger = LoggerFactory.getLogger(CompressCSVFile.class.getName());

	public CompressCSVFile()
	{
	}

	/** compress the CSV File by running the os command configured in ad_param#fair.zipcsv1.cmd,
	 * where $folder, $output and $input are replaced before running
	 * 
	 * @param absolutePath folder of the file, ending with a separator
	 * @param file name of the csv file
	 * @return file or file.tgz
	 * @throws Exception
	 */
	public static String compressCSVFile(String absolutePath, String file) throws Exception 
	{
		// Path is plain concatenation, so absolutePath must end with a separator or the file name
		// merges into the folder name.
		File fileObj = new File(absolutePath+file);
		
        String cmd = ConfigValues.get("fair.zipcsv1.cmd");
        // Without the fair.zipcsv1.cmd setting no compression happens and the name comes back
        // unchanged.
        if(cmd!=null) {
        	cmd= StringUtils.replace(cmd, "$folder", fileObj.getParentFile().getAbsolutePath());
        	cmd= StringUtils.replace(cmd, "$output", file+".tgz");
        	// $input is replaced last; if file itself contains "$input" text, earlier replacements
        	// could be rewritten.
        	cmd= StringUtils.replace(cmd, "$input", file);
        	CommandExecuter cmdrunner= new CommandExecuter(ConfigValues.DIR_NEA_ROOT+"/tmp/"+ file+".log");
        	cmdrunner.run(cmd);
        	// Success is judged only by the .tgz existing, not by the command's result.
        	if(!new File(absolutePath+ file+".tgz").exists()) {
        		logger.error("Fail to gen csv zip file: " + absolutePath+ file + ", file not created, by ad_param#fair.zipcsv1.cmd "+cmd);
        		throw new NDSException("文件导出异常, 请联络管理员");
        	}
        	// The csv is removed only after the archive is confirmed, so a failed run keeps it.
        	fileObj.delete(); // delete csv
        	file = file + ".tgz";
        }
		return file;
	}
}
