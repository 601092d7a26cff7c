/*
 * Shows a dialog that names a device and stores its hex key, prefilled from DeviceStore, with a
 * forget option for known devices. The positive button's listener is replaced once the dialog is
 * shown, so a failed check keeps the dialog open. Saving checks that the key parses, then that the
 * store accepts it, then compares it with the last advertisement heard to warn about a key that
 * belongs to another device. onSaved runs after a save or a forget.
 */
package cloud.fenrevex.twelvev.ui

import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.ble.VictronDecoder
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.databinding.DialogDeviceKeyBinding

/**
 * Add or edit a device: friendly name plus the advertisement encryption key entered as hex text.
 */
object DeviceKeyDialog {

    fun show(fragment: Fragment, mac: String, modelName: String?, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        val store = DeviceStore.get(ctx)
        // If this is null the device is new, and no forget button is added.
        val existing = store.device(mac)
        val binding = DialogDeviceKeyBinding.inflate(fragment.layoutInflater)
        // listOfNotNull drops a missing model name, so the subject then shows only the MAC.
        binding.subject.text = listOfNotNull(modelName, mac).joinToString("\n")
        binding.label.setText(existing?.label ?: "")
        binding.key.setText(existing?.keyHex ?: "")

        val builder = AlertDialog.Builder(ctx)
            .setTitle(modelName ?: mac)
            .setView(binding.root)
            .setPositiveButton(R.string.dialog_save, null)  // overridden below to validate
            .setNegativeButton(R.string.dialog_cancel, null)
        if (existing != null) {
            // Removes the device from both the store and the live Collector; a neutral click
            // closes the dialog on its own.
            builder.setNeutralButton(R.string.dialog_forget) { _, _ ->
                store.removeDevice(mac)
                Collector.forget(mac)
                onSaved()
            }
        }
        val dialog = builder.create()
        dialog.setOnShowListener {
            // Set on the Button itself after show, because AlertDialog closes on its own handler;
            // returning early here leaves the dialog open with the error.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val label = binding.label.text.toString().trim()
                val keyText = binding.key.text.toString().trim()
                // An empty key is allowed and saved as null; any non-empty text must parse.
                if (keyText.isNotEmpty() && VictronDecoder.parseKey(keyText) == null) {
                    binding.key.error = ctx.getString(R.string.key_invalid)
                    return@setOnClickListener
                }
                if (!store.saveDevice(mac, label.ifBlank { null }, keyText.ifBlank { null })) {
                    binding.key.error = ctx.getString(R.string.key_invalid)
                    return@setOnClickListener
                }
                // The key is already saved at this point; a mismatch only gets a longer warning
                // toast.
                val mismatch = keyText.isNotEmpty() && !keyMatchesDevice(mac, keyText)
                Toast.makeText(
                    ctx,
                    if (mismatch) R.string.key_wrong_device else R.string.key_saved,
                    if (mismatch) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
                ).show()
                onSaved()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Compares the key's first byte with the key-check byte of the device's last raw
     * advertisement. Returns true whenever there is nothing to compare against.
     */
    private fun keyMatchesDevice(mac: String, keyHex: String): Boolean {
        val key = VictronDecoder.parseKey(keyHex) ?: return false
        // Readings are keyed by upper-case MAC.
        val last = Collector.readings.value[mac.uppercase()] ?: return true  // nothing heard yet
        val rawHex = last.rawHex
        // With no raw advertisement, this falls back to the decoded status.
        if (rawHex == null) return last.status != Reading.Status.KEY_MISMATCH
        if (rawHex.length < 16) return true
        // Hex characters 14–15 are byte 7 of the advertisement; for example, "3a" there gives 58.
        val expected = rawHex.substring(14, 16).toIntOrNull(16) ?: return true
        // Masking turns a signed byte such as -1 into 255 before the compare.
        return (key[0].toInt() and 0xFF) == expected
    }
}
