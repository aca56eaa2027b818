/*
 * Keeps products and purchases in memory, in two separate hash maps keyed by SKU. Adding an item
 * whose SKU is already present replaces the stored one. Each list getter builds a new list from
 * map contents in hash order, and it returns null, not an empty list, when its map is empty. The
 * type-filtered variants return an empty list when the map has entries but none of them match.
 */
package ru.daltalia.util.iab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.daltalia.util.iab.model.Product;
import ru.daltalia.util.iab.model.Purchase;

/**
 * Represents an inventory of Products and purchase details.
 */
public class Inventory {

	/**
	 * The key is the item's own getSku value, so each SKU appears at most once in each map.
	 */
	private Map<String, Product> mMapProduct = new HashMap<String, Product>();
	private Map<String, Purchase> mMapPurchase = new HashMap<String, Purchase>();
	
	public boolean hasProduct(String sku) {
        return mMapProduct.containsKey(sku);
    }

	public Product getProduct(String sku) {
        return mMapProduct.get(sku);
    }

	public boolean hasPurchase(String sku) {
		return mMapPurchase.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mMapPurchase.get(sku);
	}

    public void addProduct(Product product) {
    	mMapProduct.put(product.getSku(), product);
    }

    public void addPurchase(Purchase purchase) {
    	mMapPurchase.put(purchase.getSku(), purchase);
    }

    /**
     * Removing a SKU that is not present does nothing.
     */
    public void erasePurchase(String sku) {
        if (mMapPurchase.containsKey(sku)) mMapPurchase.remove(sku);
    }

    /**
     * Returns null when no products are stored.
     */
    public List<String> getAllProductSku() {
        List<String> listProductSku = null;

        if ( !mMapProduct.isEmpty()) {
	        Set<String> setProductSku = mMapProduct.keySet();
	        listProductSku = new ArrayList<String>(setProductSku);
        }

        return listProductSku;
    }

    /**
     * Keeps products whose getType equals type. Example: products P1 of type "a" and P2 of type
     * "b" give ["P1"] for "a" and [] for "c". An empty map gives null.
     */
    public List<String> getAllProductSku(String type) {
        List<String> listProductSku = null;

        if ( !mMapProduct.isEmpty()) {
	        listProductSku = new ArrayList<String>();
	        Collection<Product> product = mMapProduct.values();
	        for (Iterator<Product> iter = product.iterator(); iter.hasNext();) {
	        	Product prod = iter.next();
	        	if (prod.getType().equals(type)) 
	        		listProductSku.add(prod.getSku());
	        }
        }

        return listProductSku;
    }

    public List<Product> getAllProduct() {
        List<Product> listProduct = null;

        if ( !mMapProduct.isEmpty()) {
        	listProduct = new ArrayList<Product>(mMapProduct.values());
        }

        return listProduct;
	}

    public List<Product> getAllProduct(String type) {
        List<Product> listProduct = null;

        if ( !mMapProduct.isEmpty()) {
	        listProduct = new ArrayList<Product>();
	        Collection<Product> product = mMapProduct.values();
	        for (Iterator<Product> iter = product.iterator(); iter.hasNext();) {
	        	Product prod = iter.next();
	        	if (prod.getType().equals(type)) 
	        		listProduct.add(prod);
	        }
        }

        return listProduct;
	}

    /**
     * Returns null when no purchases are stored. Otherwise it returns a new list of every purchase
     * SKU.
     */
    public List<String> getAllPurchaseSku() {
        List<String> listPurchaseSku = null;
        
        if ( !mMapPurchase.isEmpty()) {
	        Set<String> setPurchaseSku = mMapPurchase.keySet();
	        listPurchaseSku = new ArrayList<String>(setPurchaseSku);
        }

        return listPurchaseSku;
    }

    /**
     * Same filtering as the product version, applied to purchases: null for an empty map, and
     * possibly an empty list otherwise.
     */
    public List<String> getAllPurchaseSku(String type) {
        List<String> listPurchaseSku = null;

        if ( !mMapPurchase.isEmpty()) {
	        listPurchaseSku = new ArrayList<String>();
	        Collection<Purchase> purchase = mMapPurchase.values();
	        for (Iterator<Purchase> iter = purchase.iterator(); iter.hasNext();) {
	        	Purchase prod = iter.next();
	        	if (prod.getType().equals(type)) 
	        		listPurchaseSku.add(prod.getSku());
	        }
        }

        return listPurchaseSku;
    }

	public List<Purchase> getAllPurchase() {
		List<Purchase> listPurchase = null;
		
        if ( !mMapPurchase.isEmpty()) {
			listPurchase = new ArrayList<Purchase>(mMapPurchase.values());
        }

        return listPurchase;
	}

	/**
	 * Returns the purchases whose getType equals type, with the same null-versus-empty rule as the
	 * other filtered getters.
	 */
	public List<Purchase> getAllPurchase(String type) {
		List<Purchase> listPurchase = null;
		
        if ( !mMapPurchase.isEmpty()) {
			listPurchase = new ArrayList<Purchase>();
	        Collection<Purchase> purchase = mMapPurchase.values();
	        for (Iterator<Purchase> iter = purchase.iterator(); iter.hasNext();) {
	        	Purchase prod = iter.next();
	        	if (prod.getType().equals(type)) 
	        		listPurchase.add(prod);
	        }
        }

        return listPurchase;
	}
	
}
