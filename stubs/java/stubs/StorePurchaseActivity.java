/*
 * STAND-IN for the app store's purchase screen, which is not here. It finishes at once with the
 * store's answer: RESULT_OK when StoreBilling says purchased, else RESULT_CANCELED with a message.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StorePurchaseActivity extends Activity
{
	public static final String MESSAGE = "stubs.store.message";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean paid = StoreBilling.isPurchased(getPackageName());
		Intent data = new Intent();
		data.putExtra(MESSAGE, paid ? "purchased" : "The store did not complete the purchase");
		setResult(paid ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
