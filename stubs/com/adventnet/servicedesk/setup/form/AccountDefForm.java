// Stand-in for the help desk's account form: the values of one account to add or update, read by
// AccountUtil.accountCIAddition and accountCIUpdation.
package com.adventnet.servicedesk.setup.form;

import java.util.HashMap;
import java.util.Properties;

public class AccountDefForm {

    private String accountName;
    private String description;
    private String doorNumber;
    private String street;
    private String city;
    private String landmark;
    private String postalCode;
    private String state;
    private String country;
    private String organizationEmail;
    private String organizationPhone;
    private String organizationFax;
    private String siteName;
    private String organizationUrl;
    private String loginURL;
    private String loginWebURL;
    private String supportMailAddress;
    private String defaultSiteName;
    private String ciTypeId;
    private String ciName;
    private HashMap allCIDataHash;
    private Properties addFieldsProps;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOrganizationEmail() {
        return organizationEmail;
    }

    public void setOrganizationEmail(String organizationEmail) {
        this.organizationEmail = organizationEmail;
    }

    public String getOrganizationPhone() {
        return organizationPhone;
    }

    public void setOrganizationPhone(String organizationPhone) {
        this.organizationPhone = organizationPhone;
    }

    public String getOrganizationFax() {
        return organizationFax;
    }

    public void setOrganizationFax(String organizationFax) {
        this.organizationFax = organizationFax;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    public void setOrganizationUrl(String organizationUrl) {
        this.organizationUrl = organizationUrl;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public String getLoginWebURL() {
        return loginWebURL;
    }

    public void setLoginWebURL(String loginWebURL) {
        this.loginWebURL = loginWebURL;
    }

    public String getSupportMailAddress() {
        return supportMailAddress;
    }

    public void setSupportMailAddress(String supportMailAddress) {
        this.supportMailAddress = supportMailAddress;
    }

    public String getDefaultSiteName() {
        return defaultSiteName;
    }

    public void setDefaultSiteName(String defaultSiteName) {
        this.defaultSiteName = defaultSiteName;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public void setCiName(String ciName) {
        this.ciName = ciName;
    }

    public HashMap getAllCIDataHash() {
        return allCIDataHash;
    }

    public void setAllCIDataHash(HashMap allCIDataHash) {
        this.allCIDataHash = allCIDataHash;
    }

    public void setAddFieldsProps(Properties addFieldsProps) {
        this.addFieldsProps = addFieldsProps;
    }
}
