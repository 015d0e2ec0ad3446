/*
 * Describes a portlet. Its supported locales, MIME types, modes, processing and publishing events,
 * and shared render parameters can each be set as an array or added one string at a time. It also
 * holds an expiration cache, keywords, portlet and validator classes, a scope, a title and short
 * title, a resource bundle name, and display names with and without a language.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortletComponent.
 */
public interface PortletComponent extends WebComponent, HasMultiLangDisplayName {
	void setSupportedLocales(String[] supportedLocales);
	String[] getSupportedLocales();
	void addSupportedLocale(String supportedLocale);
	void setSupportedMimeTypes(String[] supportedMimeTypes);
	String[] getSupportedMimeTypes();
	void addSupportedMimeType(String supportedMimeType);
	void setSupportedModes(String[] supportedModes);
	String[] getSupportedModes();
	void addSupportedMode(String supportedMode);
	void setSupportedProcessingEvents(String[] supportedProcessingEvents);
	String[] getSupportedProcessingEvents();
	void addSupportedProcessingEvent(String supportedProcessingEvent);
	void setSupportedPublishingEvents(String[] supportedPublishingEvents);
	String[] getSupportedPublishingEvents();
	void addSupportedPublishingEvent(String supportedPublishingEvent);
	void setSupportedSharedRenderParameters(String[] supportedSharedRenderParameters);
	String[] getSupportedSharedRenderParameters();
	void addSupportedSharedRenderParameter(String supportedSharedRenderParameter);
	void setExpirationCache(long expirationTime);
	long getExpirationTime();
	void setKeywords(String keywords);
	String getKeywords();
	void setPortletClass(Class portletClass);
	Class getPortletClass();
	void setScope(String scope);
	String getScope();
	void setShortTitle(String sTitle);
	String getShortTitle();
	void setTitle(String title);
	String getTitle();
	void setValidatorClass(Class validatorClass);
	Class getValidatorClass();
	/**
	 * This one-argument form reads by language and matches the two-argument setter inherited from
	 * HasMultiLangDisplayName; the pair below handles a single name with no language.
	 */
	String getDisplayName(String lang);
	void setDisplayName(String dName);
	String getDisplayName();
	void setResourceBundleName(String portletInfoName);
	String getResourceBundleName();
}
