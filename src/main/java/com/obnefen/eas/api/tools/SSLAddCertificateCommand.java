/*
 * Collects the subject fields, key parameters and target keystore for a new certificate as
 * properties of the command. Three separate secrets appear here: the certificate password, the
 * keystore password, and the inherited ManagementCommand password used to look up the Management
 * EJB. Each setter must get its own value.
 */
package com.obnefen.eas.api.tools;

public interface SSLAddCertificateCommand extends ManagementCommand {

	// Certificate properties
	public String getName();
	public String getAlgorithm();
	public String getCity();
	public String getCountry();
	public String getDepartment();
	public String getEmail();
	public String getOrganisation();
	public String getSignAlgorithm();
	public String getZip();
	public String getCertPassword();
	/**
	 * Key size and validity in months are plain ints, while every subject field is a string.
	 */
	public int getKeysize();
	public int getValidMonths();

	public void setName(String newname);
	public void setAlgorithm(String newalgorithm);
	public void setCity(String newcity);
	public void setCountry(String newcountry);
	public void setDepartment(String newdepartment);
	public void setEmail(String newemail);
	public void setOrganisation(String neworganisation);
	public void setSignAlgorithm(String newsignalgorithm);
	public void setZip(String newzip);
	public void setKeysize(int newkeysize);
	public void setValidMonths(int newvalidmonths);
	public void setCertPassword(String newcertpass);

	public String getKeyStoreName();
	public void setKeyStoreName(String kstorename);
	
	public String getKeyStorePassword();
	public void setKeyStorePassword(String kstorepass);

}
