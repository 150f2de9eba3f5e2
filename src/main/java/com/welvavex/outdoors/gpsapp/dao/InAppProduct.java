/*
 * Holds one in-app product record that is filled by deserialize, which reads up to twelve optional
 * fields in a fixed order from an ObjectInputStream, each through its setter. A field that is
 * absent from the stream keeps its default, so mediaObjectId stays -1 and the other numbers stay
 * 0. isSubscription and childCount are never read from the stream and change only through their
 * setters. isFree and isDigitalMapBundle derive their answers from the SKU and the product type
 * alone.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * Represents an in-app product.
 *
 */
public class InAppProduct {

	/**
	 * Internal product id
	 */
	protected int productId;

	/**
	 * Product type.
	 */
	protected String productType;
		
	/**
	 * SKU (store id) for the product.
	 */
	protected String productSku;

	/**
	 * Name of the product.
	 */
	protected String name;

	/**
	 * Free-text description of the product; it is read from the stream right after the name.
	 */
	protected String description;

	/**
	 * USD price of the product.
	 */
	protected double usdPrice;

	/**
	 * Media Object id connected to this product for representative purpose.
	 */
	protected int mediaObjectId = -1;

	/**
	 * Tags used to help with grouping of products
	 */
	protected String tag1;
	protected String tag2;
	protected String tag3;
	
	/**
	 * True if it's a subscription.
	 */
	protected boolean isSubscription = false;
	
	
	/**
	 * Days a subscription lasts.
	 */
	protected int subscriptionDurationDays;
	
	
	/**
	 * Number of trial days; it is read from the stream right after subscriptionDurationDays.
	 */
	protected int trialDurationDays;
	
	protected int childCount;

	public InAppProduct() {
	}

	public int getProductId() {
		return productId;
	}
	
	/**
	 * A product counts as free when its SKU is null or empty, for example "" gives true; usdPrice
	 * is not consulted.
	 */
	public boolean isFree() {
		
		return (productSku == null || productSku.length() == 0);
	}

	/**
	 * Return true if this product is a digital map bundle.
	 *
	 * @return true if this product is a digital map bundle.
	 */
	public boolean isDigitalMapBundle() {
		
		// The comparison is exact and case-sensitive, and it is made on the literals, so a null
		// productType returns false without throwing.
		if("DigitalMapBundlesState".equals(productType) || 
				"DigitalMapBundlesCounties".equals(productType) ||
				"DigitalMapBundlesParks".equals(productType)) {
			return true;
		}
		return false;
	}
	
	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
	
	public String getProductSku() {
		return productSku;
	}

	public void setProductSku(String productSku) {
		this.productSku = productSku;
	}
	
	public double getUsdPrice() {
		return usdPrice;
	}

	public void setUsdPrice(double usdPrice) {
		this.usdPrice = usdPrice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMediaObjectId() {
		return mediaObjectId;
	}

	public void setMediaObjectId(int mediaObjectId) {
		this.mediaObjectId = mediaObjectId;
	}

	public String getTag1() {
		return tag1;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public void setTag3(String tag3) {
		this.tag3 = tag3;
	}

	public boolean isSubscription() {
		return isSubscription;
	}

	public void setSubscription(boolean isSubscription) {
		this.isSubscription = isSubscription;
	}

	public int getSubscriptionDurationDays() {
		return subscriptionDurationDays;
	}
	
	public int getTrialDurationDays() {
		return trialDurationDays;
	}
	
	public void setTrialDurationDays(int days) {
		this.trialDurationDays = days;
	}

	public void setSubscriptionDurationDays(int days) {
		this.subscriptionDurationDays = days;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
	
	public static InAppProduct deserialize(ObjectInputStream dis)
	throws IOException {
		// A fresh instance is filled by the shared reader below, so fields missing from the stream
		// keep their defaults.
		InAppProduct p = new InAppProduct();

		deserialize(dis, p);

		return p;
	}

	/**
	 * Fields are read in wire order: id, type, SKU, price, name, description, media id, three
	 * tags, subscription days, trial days. Each nextFieldPresent check consumes one field slot, so
	 * reordering these blocks would misread every later field. Taking the target instance as a
	 * parameter lets a caller fill an object it already made.
	 */
	protected static void deserialize(ObjectInputStream dis, InAppProduct p)
	throws IOException {
		dis.startReadingObject();
		if(dis.nextFieldPresent()){
			int productId = dis.readInt();
			p.setProductId(productId);
		}
		if(dis.nextFieldPresent()){
			String productType = dis.readUTF();
			p.setProductType(productType);
		}
		if(dis.nextFieldPresent()){
			String productSku = dis.readUTF();
			p.setProductSku(productSku);
		}
		if(dis.nextFieldPresent()){
			double usdPrice = dis.readDouble();
			p.setUsdPrice(usdPrice);
		}
		if(dis.nextFieldPresent()){
			String name = dis.readUTF();
			p.setName(name);
		}
		if(dis.nextFieldPresent()){
			String description = dis.readUTF();
			p.setDescription(description);
		}
		if(dis.nextFieldPresent()){
			int mediaObjectId = dis.readInt();
			p.setMediaObjectId(mediaObjectId);
		}
		if(dis.nextFieldPresent()){
			String tag1 = dis.readUTF();
			p.setTag1(tag1);
		}
		if(dis.nextFieldPresent()){
			String tag2 = dis.readUTF();
			p.setTag2(tag2);
		}
		if(dis.nextFieldPresent()){
			String tag3 = dis.readUTF();
			p.setTag3(tag3);
		}
		
		if(dis.nextFieldPresent()){
			int subscriptionDurationDays = dis.readInt();
			p.setSubscriptionDurationDays(subscriptionDurationDays);
		}
		if(dis.nextFieldPresent()){
			int trialDurationDays = dis.readInt();
			p.setTrialDurationDays(trialDurationDays);
		}
		
		// Closes the object that startReadingObject opened; it has to follow the last field read.
		dis.doneReadingObject();
	}
}
