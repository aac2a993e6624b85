/*
 * Holds the source product and module and the integrated product and module for one integration,
 * along with their layered parameter maps. The constructor copies names, the log level and the
 * maps, then runs initCUD. initCUD merges the "default" category through getParams and turns its
 * operation and dstOperation strings into six permission flags. Mapping and default Properties are
 * attached later through setters.
 */
package com.calvodex.integrations;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationContext
{

	/**
	 * Each map is keyed by category name and each value must be a HashMap of settings, because
	 * getParams casts to HashMap and any other value type throws ClassCastException.
	 */
	private HashMap productMap		= null;
	private HashMap moduleMap		= null;
	private HashMap dataSourceMap 	= null;
	private HashMap dataReceiverMap = null;

	/**
	 * "CUD" grants all three operations whenever the default category has no operation or
	 * dstOperation key.
	 */
	private String operation		= "CUD";
	private String dstOperation		= "CUD";
	private boolean canAdd			= false;
	private boolean canUpdate 		= false;
	private boolean canDelete 		= false;
	private boolean canDSTAdd			= false;
	private boolean canDSTUpdate 		= false;
	private boolean canDSTDelete 		= false;

	private Product product 		= null;
	private String productName 		= null;
	private Module module 			= null;
	private String moduleName 		= null;
	
	private Product integratedProduct 		= null;
	private String integratedProductName 	= null;
	private Module integratedModule 		= null;
	private String integratedModuleName 	= null;

	private String level			= null;
	
	private Properties mappingProps = null;
	private Properties defaultProps = null;	
	private static Logger logger = Logger.getLogger(IntegrationContext.class.getName());
	
	/**
	 * All five arguments must be non-null: names are read from each product and module, and
	 * initCUD immediately calls containsKey on every map, including dataSourceMap.
	 */
	public IntegrationContext(Product product, Module module, Product destProduct,Module destModule, HashMap dataSourceMap)	
	{
		
		this.product = product;
		this.productName = product.getName();
		this.module = module;
		this.moduleName = module.getName();
		
		this.integratedProduct = destProduct;
		this.integratedProductName = destProduct.getName();
		this.integratedModule = destModule;
		this.integratedModuleName = destModule.getName();
		
		this.level = module.getLogLevel();
		this.productMap = product.getParams();
		this.moduleMap = module.getParams();
		this.dataSourceMap = dataSourceMap;
		initCUD();
	}

	public boolean isDefaultProduct(){
		return product.isDefaultProduct();
	}
	
	public Product getProduct(){
		return this.product;
	}
	
	public Module getModule(){
		return this.module;
	}
	
	public String getProductName(){
		return this.productName;
	}

	public String getModuleName(){
		return this.moduleName;
	}
	
	public Product getIntegratedProduct(){
		return this.integratedProduct;
	}
	
	public Module getIntegratedModule(){
		return this.integratedModule;
	}
	
	public String getIntegratedProductName(){
		return this.integratedProductName;
	}

	public String getIntegratedModuleName(){
		return this.integratedModuleName;
	}

	public String getDebugLevel()
	{
		return this.level;
	}
	
	/**
	 * Returns a new map, which is empty if no layer has the category; each layer's entries are
	 * copied in, not deep-cloned. For example, product default {operation=C, x=1} and data source
	 * default {operation=CUD} give {operation=CUD, x=1}.
	 */
	public HashMap getParams(String type) {
		// later sources override earlier ones: product, then module, then data source
		HashMap ret = new HashMap();
		if (productMap.containsKey(type))
			ret.putAll((HashMap)productMap.get(type));
		if (moduleMap.containsKey(type))
			ret.putAll((HashMap)moduleMap.get(type));
		if (dataSourceMap.containsKey(type))
			ret.putAll((HashMap)dataSourceMap.get(type));
		return ret;
	}

	/**
	 * Returns a copy of one layer only, chosen by "product", "module" or "dataSource"; any other
	 * source, or a category missing from that layer, returns null rather than an empty map.
	 */
	public HashMap getParams(String category, String source){
		if (PRODUCT.equals(source) && productMap.containsKey(category)){
			return new HashMap((HashMap)productMap.get(category));
		}else if ("module".equals(source)) {
			if (moduleMap.containsKey(category)){
				return new HashMap((HashMap)moduleMap.get(category));
			} 
		}else if ("dataSource".equals(source)) {
			if (dataSourceMap.containsKey(category)){
				return new HashMap((HashMap)dataSourceMap.get(category));
			} 
		}
		return null;
	}
	public void initCUD(){
		HashMap defaultMap = getParams(DEFAULT);
		
		if(defaultMap.containsKey("operation")){
			this.operation = defaultMap.get("operation").toString();
		}
		// Letters match case-insensitively anywhere in the string, so "cu" or "uC" allow add and
		// update but not delete; other characters are ignored.
		this.canAdd = this.operation.contains("C") || this.operation.contains("c");
		this.canUpdate = this.operation.contains("U") || this.operation.contains("u");
		this.canDelete = this.operation.contains("D") || this.operation.contains("d");
		
		logger.log(Level.INFO, "Product is "+ this.getProductName());
		logger.log(Level.INFO, "Operations is ::::::::::::"+this.operation);
		
		if(defaultMap.containsKey("dstOperation")){
			this.dstOperation = defaultMap.get("dstOperation").toString();
		}
		logger.log(Level.INFO, "DSTOperations is ::::::::::::"+this.dstOperation);
		// Destination flags come from dstOperation alone, so the source may allow deletes while
		// the destination does not.
		this.canDSTAdd = this.dstOperation.contains("C") || this.dstOperation.contains("c");
		this.canDSTUpdate = this.dstOperation.contains("U") || this.dstOperation.contains("u");
		this.canDSTDelete = this.dstOperation.contains("D") || this.dstOperation.contains("d");
	}
	
	
	public boolean canAdd(){
		return this.canAdd;
	}

	public boolean canUpdate(){
		return this.canUpdate;
	}

	public boolean canDelete(){
		return this.canDelete;
	}

	public boolean canDSTAdd(){
		return this.canDSTAdd;
	}

	public boolean canDSTUpdate(){
		return this.canDSTUpdate;
	}
	
	public boolean canDSTDelete(){
		return this.canDSTDelete;
	}
	
	public static final String PRODUCT = "product";
	public static final String DEFAULT = "default";	
	private Logger contextLogger = null;
	
	public Logger getLogger(){
		return contextLogger;
	}
	
	public Properties getMappingProps() {
		return mappingProps;
	}
	
	/**
	 * Stays null until a caller sets it, and the getter returns whatever was last set.
	 */
	public void setMappingProps(Properties mappingProps) {
		this.mappingProps = mappingProps;
	}
	
	public Properties getDefaultProps() {
		return defaultProps;
	}
	
	public void setDefaultProps(Properties defaultProps) {
		this.defaultProps = defaultProps;
	}


}
