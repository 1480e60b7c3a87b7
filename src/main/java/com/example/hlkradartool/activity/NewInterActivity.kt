/*
 * Three seek bars each recolor a matching image. Every progress change blends a tint between a
 * dark red and full red and applies it to that image's drawable. The drawables load once in
 * onCreate and are reused on each change. getColorHex turns the progress into a hex string, and
 * updateTintColorByDrawable parses that string into the tint color.
 */
package com.example.hlkradartool.activity

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.example.hlkradartool.R

class NewInterActivity : BaseActivity() {
    private val TAG = "NewInterActivity"

    /**
     * These are set in onCreate before any listener is registered, so every progress callback sees
     * them initialized.
     */
    private lateinit var drawableImg1 : Drawable
    private lateinit var drawableImg2 : Drawable
    private lateinit var drawableImg3 : Drawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_inter)

        // The !! throws if the resource cannot be loaded.
        drawableImg1 = ContextCompat.getDrawable(mContext, R.drawable.img1)!!
        drawableImg2 = ContextCompat.getDrawable(mContext, R.drawable.img2)!!
        drawableImg3 = ContextCompat.getDrawable(mContext, R.drawable.img3)!!


        findViewById<SeekBar>(R.id.seekBar1).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // getColorHex treats this progress as a percentage, so 0 gives FF110000 and 100
                // gives FFFF0000.
                updateTintColorByDrawable(findViewById<ImageView>(R.id.img1), "FF110000", "FFFF0000", drawableImg1, seekBar!!.progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        findViewById<SeekBar>(R.id.seekBar2).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateTintColorByDrawable(findViewById<ImageView>(R.id.img2), "FF110000", "FFFF0000", drawableImg2, seekBar!!.progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        findViewById<SeekBar>(R.id.seekBar3).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateTintColorByDrawable(findViewById<ImageView>(R.id.img3), "FF110000", "FFFF0000", drawableImg3, seekBar!!.progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    private fun updateTintColorByDrawable(imgView: ImageView, strStartColor: String, strEndColor: String, drawable: Drawable, iValue: Int) {
        val newStrColor = getColorHex(strStartColor, strEndColor, iValue)
        // Calling mutate gives this drawable its own state, so the tint does not spread to other
        // users of the same resource.
        val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
        // Color.parseColor needs the leading # and reads the eight digits as AARRGGBB.
        DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#${newStrColor}"))
        imgView.setImageDrawable(wrappedDrawable)
    }

    // Interpolates the RGB channels between two AARRGGBB colors; iValue is a percentage, alpha is always FF.
    private fun getColorHex(strStartColor: String, strEndColor: String, iValue: Int): String {
        val startA:Int = strStartColor.substring(0,2).toInt(16)

        // Each substring needs at least eight characters, and toInt(16) throws on any non-hex
        // pair.
        val startR:Int = strStartColor.substring(2,4).toInt(16)

        val startG:Int = strStartColor.substring(4,6).toInt(16)

        val startB:Int = strStartColor.substring(6,8).toInt(16)


        val endA:Int = strEndColor.substring(0,2).toInt(16)

        val endR:Int = strEndColor.substring(2,4).toInt(16)

        val endG:Int = strEndColor.substring(4,6).toInt(16)

        val endB:Int = strEndColor.substring(6,8).toInt(16)


        // With R going from 0x11 (17) to 0xFF (255) at 50, this gives 0.5 × 238 = 119.0, so red is
        // 17 + 119 = 136 (0x88). Green and blue stay 0, so the result is FF880000.
        var vR = (iValue / 100.0) * (endR - startR)
        var vG = (iValue / 100.0) * (endG - startG)
        var vB = (iValue / 100.0) * (endB - startB)

        // toInt truncates toward zero before the add, %02X pads each channel to two uppercase
        // digits, and alpha is fixed at FF.
        val newColor = "FF${"%02X".format(Math.abs(startR + vR.toInt()))}${"%02X".format(Math.abs(startG + vG.toInt()))}${"%02X".format(Math.abs(startB + vB.toInt()))}"
        // This logs at error level on every progress change.
        Log.e(TAG, "getColorHex,计算数值：vR：${startR + vR.toInt()}，vG：${startG + vG.toInt()}，vB：${startB + vB.toInt()}，颜色：${newColor}")
        return newColor
    }
}
