/*
 * Shows one switch for the sale filter, checked when the SHOP_PARAMS argument has any discount_gt
 * value. Each toggle is reported to the listener, and updateParams sets the switch from new
 * params.
 */
package com.lormerel.closet.shopv2.refine

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import com.lormerel.closet.R
import com.lormerel.closet.data.ShopAPI.ShopParams

class ShopRefineSaleFragment : Fragment() {
	interface SelectSaleListener {
		fun onSelectSale(sale: Boolean)
	}

	private var mListener: SelectSaleListener? = null
	private var mSwitch: Switch? = null

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		val view = inflater.inflate(R.layout.fragment_shop_refine_sale,
			container, false)

		mSwitch = view.findViewById<Switch>(R.id.sale_switch)
		var checked = false
		arguments?.also {
			val shopParams = ShopParams.fromString(it.getString("SHOP_PARAMS"))
			if (shopParams.where.discount_gt != null) {
				checked = true
			}
		}
		mSwitch!!.apply {
			// The state is set before the change listener is attached, so the initial value is not
			// reported back to the host.
			isChecked = checked
			setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
				override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
					// mListener stays null until setListener runs, and toggles before then are not
					// reported.
					mListener?.onSelectSale(isChecked)
				}
			})
		}
		return view
	}

	fun setListener(listener: SelectSaleListener) {
		mListener = listener
	}

	fun updateParams(params: ShopParams) {
		mSwitch!!.isChecked = params.where.discount_gt != null
	}
}
