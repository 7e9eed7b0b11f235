/*
 * Reports whether the installation's license passes the check, using the license file under the
 * application root.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.util.ConfigValues;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 许可证检查（Login 命令在认证前调用）。
 * 许可证文件为 dir.nea.root/conf/license.lic，由厂商签发；本程序不带厂商的验证密钥，
 * 因此有文件也无法验证，状态为 exception；没有文件时为 license_file_not_found。
 * 只有 VALID 状态才能通过检查。
 */
public class CAClient {
	private static Logger logger = LoggerFactory.getLogger(CAClient.class);

	private static CAClient instance;

	private CAClient() {
	}

	/**
	 * Synchronized so that concurrent first calls share one lazily created instance.
	 */
	public static synchronized CAClient getInstance() {
		if (instance == null) {
			instance = new CAClient();
		}
		return instance;
	}

	public boolean isLicenseValid() {
		return getLicenseStatus().isValid();
	}

	/**
	 * The status rests only on whether the file exists: a missing file gives
	 * LICENSE_FILE_NOT_FOUND and a present one gives EXCEPTION, and isLicenseValid reports that
	 * status's isValid.
	 */
	public LicenseStatus getLicenseStatus() {
		File file = getLicenseFile();
		if (!file.isFile()) {
			logger.warn("License file not found: {}", file.getAbsolutePath());
			return LicenseStatus.LICENSE_FILE_NOT_FOUND;
		}
		logger.error("License file {} can not be verified: no verification key of the issuer in this program", file.getAbsolutePath());
		return LicenseStatus.EXCEPTION;
	}

	private File getLicenseFile() {
		return new File(ConfigValues.DIR_NEA_ROOT + File.separator + "conf" + File.separator + "license.lic");
	}
}
