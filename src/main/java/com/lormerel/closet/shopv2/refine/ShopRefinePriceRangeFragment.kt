/*
 * Shows a two-thumb price slider between MIN_PRICE and MAX_PRICE and seeds the thumbs from the
 * salePrice bounds in the SHOP_PARAMS argument. Every thumb move updates the label and is reported
 * to the listener set by setListener. updateParams moves the thumbs when the host resets its
 * params.
 */
package com.lormerel.closet.shopv2.refine

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lormerel.closet.R
import com.lormerel.closet.data.ShopAPI.ShopParams
import io.apptik.widget.MultiSlider

class ShopRefinePriceRangeFragment : Fragment() {
	interface SelectPriceRangeListener {
		fun onSelectPriceRange(left: Int, right: Int)
	}

	companion object {
		/**
		 * The two ends double as no-bound markers for the host, which stores null for a thumb left
		 * at either end.
		 */
		val MIN_PRICE: Int = 0
		var MAX_PRICE: Int = 2000
			private set
	}

	private var mListener: SelectPriceRangeListener? = null
	private var mMultiSlider: MultiSlider? = null

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		val view = inflater.inflate(R.layout.fragment_shop_refine_price_range,
			container, false)

		mMultiSlider = view.findViewById<MultiSlider>(R.id.range_slider)
		val mLabelText = view.findViewById<TextView>(R.id.range_label)

		var left : Int = MIN_PRICE
		var right : Int = MAX_PRICE
		arguments?.also {
			val shopParams = ShopParams.fromString(it.getString("SHOP_PARAMS"))
			// Stored floats are truncated by toInt, e.g. a bound of 49.9 starts the thumb at 49.
			shopParams.where.salePrice_gte?.also {
				left = it.toInt()
			}
			shopParams.where.salePrice_lte?.also {
				right = it.toInt()
			}
		}

		mMultiSlider!!.apply {
			max = MAX_PRICE
			min = MIN_PRICE

			getThumb(1).setValue(right)
			getThumb(0).setValue(left)

			mLabelText.text = getLabel(left, right)
			setOnThumbValueChangeListener(object: MultiSlider.OnThumbValueChangeListener {
				override fun onValueChanged(
					multiSlider: MultiSlider?,
					thumb: MultiSlider.Thumb?,
					thumbIndex: Int,
					value: Int
				) {
					// left and right are locals captured by the listener, so the other end keeps
					// its last value and each report carries both ends.
					if (thumbIndex == 0) {
						left = value
					} else {
						right = value
					}
					mLabelText.text = getLabel(left, right)

					mListener?.onSelectPriceRange(left, right)
				}
			})
		}

		return view
	}

	private fun getLabel(left: Int, right: Int): String {
		// The "+" marks an open top end, e.g. 50 and 2000 read "$50 - $2000+".
		return String.format("$%d - $%2d", left, right) +
				(if (right == MAX_PRICE) "+" else "" )
	}

	fun setListener(listener: SelectPriceRangeListener) {
		mListener = listener
	}

	fun updateParams(params: ShopParams) {
		val right = params.where.salePrice_lte?.toInt() ?: MAX_PRICE
		val left = params.where.salePrice_gte?.toInt() ?: MIN_PRICE
		mMultiSlider!!.apply {
			getThumb(1).setValue(right)
			getThumb(0).setValue(left)
		}
	}
}
