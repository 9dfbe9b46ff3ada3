package pl.selvalor.ks_aow.ui.main.viewHolder

import android.view.View
import android.widget.TextView

/**
 * @param prefix لنضع قبل الاسم بريفكس
 * @param textString يوجد خاصية trim القيمة النصية يعني لو كانت بداية ونهاية بالسلسة فراغ لا يأخذها
 * */
 fun TextView.setTextString(prefix: String, textString: String?) {
    // Null clears the text. Otherwise only the value is trimmed, not the prefix: "Lot: " with " 12
    // " gives "Lot: 12".
    textString?.apply {
        text = "$prefix${this.trim()}"
    } ?: run {
        text = ""
    }
}
/**
 * هذه الدالة تمر على نص العنصر text TextView
 * مع العلم طبعا نمط الاستدعاء المألوف للكوتلن نستطيع
 * استدعاء بأي طريقة مثل الدالة الأخرى ولكن يجب توفير شرط العدد بالبرامتر
 * لإختيار الأصح باستعمال Overload
 * @param textString يوجد خاصية trim القيمة النصية يعني لو كانت بداية ونهاية بالسلسة فراغ لا يأخذها
 * */
fun TextView.setTextString(textString: String?) = setTextString("", textString)
/**
 * هذه الدالة للتحكم باظهار الحاوية اذا القيمة النصية التي يتم وضعها على العنصر نصي TextView
 * تساوي 0 تحذف المكون وتحوي المكان الذي يشغله اذا كان Visibility = Gone
 * */
fun TextView.setupVisibility() {
    // Whitespace-only text hides the view, and GONE frees its layout space.
    if (text.trim().isNotEmpty()) {
        visibility = View.VISIBLE
    } else {
        visibility = View.GONE
    }
}
