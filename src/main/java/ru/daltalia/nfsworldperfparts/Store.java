/*
 * Offers six donation buttons, each tied to an IabAdapter.StoreProduct, and starts a billing
 * purchase for the one tapped. doInit sets up the billing helper with the selected account. Button
 * clicks are resolved to a product and bought by SKU. Purchase results come back through
 * onActivityResult and go to the billing helper first.
 */
package ru.daltalia.nfsworldperfparts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import ru.daltalia.app.BaseFragmentActivity;
import ru.daltalia.nfsworldperfparts.util.IabAdapter;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.util.iab.IabHelper;

public class Store extends BaseFragmentActivity {
	
	private static final String LOG_TAG = Store.class.getSimpleName();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
    	doInit();
    	
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	useConfigValues();
    	
    }
    
    private void doInit() {
    	
    	setContentView(R.layout.store);
    	
    	// The activity is the listener for every button; its clicks arrive in onClickAction.
    	findButtonByStoreProduct(IabAdapter.StoreProduct.DONATION_MINOR).setOnClickListener(this);
    	findButtonByStoreProduct(IabAdapter.StoreProduct.DONATION_LESSER).setOnClickListener(this);
    	findButtonByStoreProduct(IabAdapter.StoreProduct.DONATION_GREATER).setOnClickListener(this);
    	findButtonByStoreProduct(IabAdapter.StoreProduct.DONATION_SUPERIOR).setOnClickListener(this);
    	findButtonByStoreProduct(IabAdapter.StoreProduct.DONATION_MAJOR).setOnClickListener(this);
    	findButtonByStoreProduct(IabAdapter.StoreProduct.DONATION_SUPER).setOnClickListener(this);
    	
    	// Billing runs for the account chosen in SelectAccount; without one it stays off.
    	IabAdapter.getInstance().initIabHelper(SelectAccount.getAccount(PrefsAdapter.getInstance().getAccountName()));
    	
    }
    
    private void useConfigValues() {
    	
    	NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");
    	
    }
    
    /**
     * Maps a product to its button. A null product, or a product without a case, gives null.
     */
    private Button findButtonByStoreProduct(IabAdapter.StoreProduct product) {
    	
    	Button view = null;
    	
    	if(product != null) {
    		
			switch(product) {
				
				case DONATION_MINOR : {
					
					view = (Button)findViewById(R.id.buttonStoreDonateMinor);
					
					break;
					
				}
				
				case DONATION_LESSER : {
					
					view = (Button)findViewById(R.id.buttonStoreDonateLesser);
					
					break;
					
				}
				
				case DONATION_GREATER : {
					
					view = (Button)findViewById(R.id.buttonStoreDonateGreater);
					
					break;
					
				}
				
				case DONATION_SUPERIOR : {
					
					view = (Button)findViewById(R.id.buttonStoreDonateSuperior);
					
					break;
					
				}
				
				case DONATION_MAJOR : {
					
					view = (Button)findViewById(R.id.buttonStoreDonateMajor);
					
					break;
					
				}
				
				case DONATION_SUPER : {
					
					view = (Button)findViewById(R.id.buttonStoreDonateSuper);
					
					break;
					
				}
				
			}
    	
    	}
    	
    	return view;
    	
    }
    
    /**
     * The reverse of findButtonByStoreProduct, keyed by view id. An unknown id gives null, which
     * onClickAction treats as nothing to buy.
     */
    private IabAdapter.StoreProduct findStoreProductByView(View view) {
    	
    	IabAdapter.StoreProduct product = null;
    	
		switch(view.getId()) {
			
			case R.id.buttonStoreDonateMinor : {
				
				product = IabAdapter.StoreProduct.DONATION_MINOR;
				
				break;
				
			}
			
			case R.id.buttonStoreDonateLesser : {
				
				product = IabAdapter.StoreProduct.DONATION_LESSER;
				
				break;
				
			}
			
			case R.id.buttonStoreDonateGreater : {
				
				product = IabAdapter.StoreProduct.DONATION_GREATER;
				
				break;
				
			}
			
			case R.id.buttonStoreDonateSuperior : {
				
				product = IabAdapter.StoreProduct.DONATION_SUPERIOR;
				
				break;
				
			}
			
			case R.id.buttonStoreDonateMajor : {
				
				product = IabAdapter.StoreProduct.DONATION_MAJOR;
				
				break;
				
			}
			
			case R.id.buttonStoreDonateSuper : {
				
				product = IabAdapter.StoreProduct.DONATION_SUPER;
				
				break;
				
			}
			
    	}
    	
    	return product;
    	
    }
    
    @Override
    public void onClickAction(View view) {
    	
    	// The pending flag is raised before resolving the product. An unknown view clears it again
    	// at once; a donation button starts its purchase.
    	setIsPendingAction(true);
    	
    	IabAdapter.StoreProduct product = findStoreProductByView(view);
    	
    	if(product == null) setIsPendingAction(false);
    	else IabAdapter.getInstance().purchaseProduct(this, product.getSku());
    	
    }
    
    /**
     * The store's purchase screen answers here; the billing helper takes its own request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// With no helper, or a request the helper does not claim, the result falls through to the
    	// base activity.
    	IabHelper helper = IabAdapter.getInstance().getIabHelper();
    	
    	if(helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    	
    }
    
}
