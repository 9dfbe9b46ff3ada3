/*
 * Opens a date picker for the expiry date field, starting at the date already typed there or at
 * today. When the user picks a date, it writes the reformatted date back to the field, sends the
 * expiry and lot texts to the view model, and moves focus back to the default view. Cancelling the
 * dialog only restores focus.
 */
package pl.selvalor.ks_aow.ui.details

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.DateFormatterHelper
import pl.selvalor.ks_aow.ui.common.InstantAutoComplete
import java.util.Calendar
import java.util.Date

internal class ExpiryDateClickListener(private val fragment: ItemDetailsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val c = Calendar.getInstance()

        // A blank field leaves the calendar at the current date, and a field that cannot be parsed
        // also falls back to now.
        if (!fragment.view!!.findViewById<EditText>(R.id.expiryDateEditText).text.isBlank()) {
            val mDateFormatterAndMapper = DateFormatterHelper()
           val date = mDateFormatterAndMapper.dateFromFormatYearMonthDay(
                fragment.view!!.findViewById<EditText>(R.id.expiryDateEditText).text.toString()
            )
            c.time = date ?:Date()
        }
        val year = c[Calendar.YEAR]
        // Calendar months are zero-based, which is the form DatePickerDialog expects for its
        // initial month.
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        // The listener gets a zero-based month, so it adds one when it builds the text. Month
        // index 0, for example, becomes 1 before the text passes through both formatter calls.
        val datePicker = DatePickerDialog(
            fragment.requireActivity(), R.style.SpinnerDatePickerStyle, DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->
                fragment.view!!.findViewById<EditText>(R.id.expiryDateEditText).setText(
                    DateFormatterHelper().formatYearMonthDayFromOSOZEdiFormat(
                        DateFormatterHelper().formatYearMonthDayToOSOZEdiFormat(
                            "$pickedYear-${pickedMonth + 1}-$pickedDay"
                        )
                    )
                )
                // The field is read again after setText, so the view model receives the formatted
                // text along with the current lot text.
                fragment.viewModel.updateScannedItem(
                    fragment.view!!.findViewById<EditText>(R.id.expiryDateEditText).text.toString(),
                    fragment.view!!.findViewById<InstantAutoComplete>(R.id.lotAutoCompleterTextView).text.toString()
                )
                fragment.requestDefaultFocus()
            }, year, month, day
        )
        datePicker.setOnCancelListener(DialogInterface.OnCancelListener {
            fragment.requestDefaultFocus()
        })
        datePicker.show()
    }

}
