/*
 * Binds one EanRow into a RecyclerView row. Assigning eanRow looks up its ItemsToVerify record,
 * fills the quantity text and checkbox, hides the delivery, expiry and lot fields, shows the name
 * lines only when they hold text, and sets the error or warning icon. User toggles on the checkbox
 * are reported through onClickFill. animateBackgroundColor fades a green highlight in and then
 * out. The setter cancels those animations, disposes the stored Disposable and resets the
 * highlight, so a recycled holder carries nothing over from its previous row.
 */
package pl.selvalor.ks_aow.ui.main.viewHolder

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.Disposable

import kotlin.math.roundToInt

import net.igenius.customcheckbox.CustomCheckBox

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.NumberFormatterHelper
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.pojo.ItemsToVerifyGlobalSettings
import pl.selvalor.ks_aow.ui.main.adapter.EanRow

class ItemViewHolder
    constructor(context: Context, itemView: View, onClickFill: (eanRow: EanRow, isChecked: Boolean) -> Unit) :
    RecyclerView.ViewHolder(itemView) {

    // Called with the bound row and the checkbox's new state, but only for changes made after the
    // eanRow setter attaches its listener.
    private val onClickFill: (eanRow: EanRow, isChecked: Boolean) -> Unit = onClickFill

    val view: View = itemView

    var checkBox: CustomCheckBox? = null

    var deliveryDateTextView: TextView? = null

    var deliveryDateTitleTextView: TextView? = null

    var deliveryNumberTextView: TextView? = null

    var deliveryNumberTitleTextView: TextView? = null

    var expiryDateTextView: TextView? = null

    var expiryDateTitleTextView: TextView? = null

    var itemNameTextView: TextView? = null

    var itemSubnameTextView: TextView? = null

    var lotNumberTextView: TextView? = null

    var lotNumberTitleTextView: TextView? = null

    var stateImageView: ImageView? = null

    var quanityTextView: TextView? = null

    var quantityTitleTextView: TextView? = null

    var itemsToVerify: ItemsToVerify? = null

    init {
        checkBox = itemView.findViewById<CustomCheckBox>(R.id.checkbox)
        deliveryDateTextView = itemView.findViewById(R.id.deliveryDateTextView)
        deliveryDateTitleTextView = itemView.findViewById(R.id.deliveryDateTextTitleView)
        deliveryNumberTextView = itemView.findViewById(R.id.deliveryNumberTextView)
        deliveryNumberTitleTextView = itemView.findViewById(R.id.deliveryNumberTitleTextView)
        expiryDateTextView = itemView.findViewById(R.id.expiryDateTextView)
        expiryDateTitleTextView = itemView.findViewById(R.id.expiryDateTextTitleView)
        itemNameTextView = itemView.findViewById<TextView>(R.id.itemName)
        itemSubnameTextView = itemView.findViewById<TextView>(R.id.itemSubname)
        lotNumberTextView = itemView.findViewById(R.id.lotNumberTextView)
        lotNumberTitleTextView = itemView.findViewById(R.id.lotNumberTitleTextView)
        stateImageView = itemView.findViewById<ImageView>(R.id.stateImageView)
        quanityTextView = itemView.findViewById<TextView>(R.id.itemQuantity)
        quantityTitleTextView = itemView.findViewById(R.id.itemQuantityTitleTextView)


        // The title is set once, from the global flag, when the holder is created; a later bind
        // may overwrite it with the scanned-only title.
        if(ItemsToVerifyGlobalSettings.itemsVisible == true) {
            quantityTitleTextView?.setText("Zeskanowano/Stan")
        }else {
            quantityTitleTextView?.setText("Zeskanowano")
        }
    }

    // Both animators are kept as fields so that rebinding can cancel them mid-run.
    var animRevers: ValueAnimator? = null
    var anim: ValueAnimator? = null

    // Fades alpha from 0 up to 255 over 2000 ms, then starts the reverse fade down to 0 over
    // another 2000 ms. It writes to view.background, so it must run after the eanRow setter has
    // set that background.
    fun animateBackgroundColor() {

        animRevers = ValueAnimator.ofInt(255,0)
        animRevers!!.setDuration(2000);
        animRevers?.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                // Example: at fraction 0.25, alpha is 255 × 0.75 = 191.25, which rounds to 191.
                view.background.alpha = (255f * (1.0 - animator.animatedFraction!!)).roundToInt()
            }
        })
        animRevers?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {

            }
            override fun onAnimationEnd(animator: Animator) {
                view.background.alpha = 0  //RESET ALPHA TO TOATLY 0
            }
            override fun onAnimationCancel(animator: Animator) {

            }
            override fun onAnimationStart(animator: Animator) {

            }
        })
        animRevers!!.repeatCount = 0


        anim = ValueAnimator.ofInt(0,255)
        anim!!.setDuration(2000);

        anim?.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                view.background.alpha = (255f * animator.animatedFraction!!).roundToInt()
            }
        })


        anim?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {

            }
            override fun onAnimationEnd(animator: Animator) {
                // Chains the fade-out so that it begins only after the fade-in has finished.
                animRevers?.start()
            }
            override fun onAnimationCancel(animator: Animator) {

            }
            override fun onAnimationStart(animator: Animator) {

            }
        })

        anim!!.repeatCount = 0

        anim?.start()

    }

    var eanRow: EanRow? = null
        set(value) {
            field = value
            // Stops any highlight still running for the previous row before the new data is shown.
            anim?.cancel()
            animRevers?.cancel()
            disposable?.dispose()

            var itemsToVerifyDao = ItemsToVerifyDao()
            // Opens a DAO for each bind and closes it right after the lookup. eanRow and its
            // itemsToVerifyGuid must be non-null, or the !! throws.
            itemsToVerify = itemsToVerifyDao!!.getByGuid(eanRow!!.itemsToVerifyGuid!!)
            itemsToVerifyDao!!.close()

            // A missing expected or scanned quantity counts as 0.
            var qty = if(eanRow?.quantity != null) eanRow?.quantity else 0f

            val scanQty = if(eanRow?.acceptedScannedQuantity != null) eanRow?.acceptedScannedQuantity else 0f

            // The listener is removed first, so setting isChecked below does not call onClickFill.
            checkBox?.setOnCheckedChangeListener(null)

            // The checkbox shows only for single-scan-commit items whose expected quantity is
            // above 0.
            checkBox?.visibility = if(itemsToVerify != null && itemsToVerify!!.singleScanCommit == true && (eanRow?.quantity ?: 0f) > 0f) View.VISIBLE else View.GONE

            // Exact float comparison. Example: expected 5 and scanned 5 shows only the scanned
            // value and checks the box.
            if(itemsToVerify != null && itemsToVerify!!.singleScanCommit == true && scanQty == qty) {
                quanityTextView?.text = "${NumberFormatterHelper.instance.formatFloat(scanQty)}"
                checkBox?.isChecked = true
            } else {
                // A null quantity is not 0f here, so it falls through to the else branch and is
                // compared as 0 there.
                if(eanRow?.quantity == 0f) {
                    quanityTextView?.text = "${NumberFormatterHelper.instance.formatFloat(scanQty)}"
                    checkBox?.isChecked = false
                } else {
                    // With itemsVisible, scanned 3 against expected 5 shows both values, joined by
                    // " / ".
                    if(itemsToVerify?.itemsVisible == true) {
                        quanityTextView?.text = "${NumberFormatterHelper.instance.formatFloat(scanQty)} / ${NumberFormatterHelper.instance.formatFloat(qty)}"
                    }else {
                        quanityTextView?.text = "${NumberFormatterHelper.instance.formatFloat(scanQty)}"
                        quantityTitleTextView?.text = "Zeskanowano"
                        System.out.println("quantityTitleTextView?.text : ${quantityTitleTextView?.text}")
                    }
                    checkBox?.isChecked = false
                }
            }

            if (eanRow != null) {

                    // These delivery, expiry and lot views stay hidden for every bound row.
                    deliveryDateTextView!!.visibility = View.GONE
                    deliveryDateTitleTextView!!.visibility = View.GONE
                    deliveryNumberTextView!!.visibility = View.GONE
                    deliveryNumberTitleTextView!!.visibility = View.GONE
                    expiryDateTextView!!.visibility = View.GONE
                    expiryDateTitleTextView!!.visibility = View.GONE

                    // The text is trimmed; a null or blank name leaves the view empty, and
                    // setupVisibility then hides it.
                    itemNameTextView?.setTextString(eanRow!!.name)
                    itemNameTextView?.setupVisibility()
                    itemSubnameTextView?.setTextString(eanRow!!.subname)
                    itemSubnameTextView?.setupVisibility()

                    lotNumberTextView!!.visibility = View.GONE
                    lotNumberTitleTextView!!.visibility = View.GONE
                    stateImageView?.visibility = if(eanRow?.isError == true || eanRow?.isWarning == true) View.VISIBLE else View.GONE
                    // When both flags are set, the error icon wins.
                    stateImageView?.setImageResource(if (eanRow?.isError == true) R.drawable.ic_error else R.drawable.ic_warning)

            }

            checkBox?.setOnCheckedChangeListener(object : CustomCheckBox.OnCheckedChangeListener {
                override fun onCheckedChanged(grid: CustomCheckBox?, checked: Boolean) {
                    eanRow?.apply {
                        // Reports the checkbox's current checked state, read from the widget.
                        onClickFill.invoke(this, grid!!.isChecked)
                    }
                }
            })
            // The green background sits at alpha 0, so it stays invisible until
            // animateBackgroundColor raises it.
            view.setBackgroundColor(Color.parseColor("#ccffcc"))//GREEN
            view.background.alpha = 0  //RESET ALPHA TO TOATLY 0


        }

    // Disposed and replaced whenever a new eanRow is bound.
    var disposable: Disposable? = null

}
