/*
 * Draws widget faces into fresh ARGB bitmaps. Each entry point clips the bitmap to a rounded card,
 * fills it with a cover-scaled illustration (or a flat tint when the drawable is missing), and
 * then draws text layers on top. The text layers use a uniform scale from design units to pixels.
 * 渲染 draws the header, plus sign, sentence and four-cell grid through drawContent. 渲染主打 draws a
 * header and text lines through its own pair of helpers. Both paths share one lazily cached
 * typeface and one ColorScheme, which is chosen by whether the illustration is listed as light.
 */
package com.ralsalin.protocol.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.ralsalin.protocol.R

/**
 * Renders the widget appearance into bitmaps:
 *  - Small (170x170 design units)
 *  - Medium (363x170 design units)
 * Everything is laid out in design units and scaled to the target size.
 */
object WidgetRenderer {

    /**
     * Every layout constant below is in these units, and is multiplied by the per-render scale
     * before it is drawn.
     */
    private const val smallDesignWidth  = 170f
    private const val mediumDesignWidth = 363f
    private const val designHeight      = 170f

    /** The shared typeface, loaded once from res/font. */
    private var fontCache: Typeface? = null

    /**
     * The cache is filled on first use and never cleared, so every later call returns the same
     * Typeface without touching resources again.
     */
    private fun getTypeface(context: Context): Typeface {
        return fontCache ?: context.resources.getFont(R.font.jiangcheng_yuanti)
            .also { fontCache = it }
    }

    /** Decodes a drawable by resource name; null when no such drawable exists. */
    private fun readIllustration(context: Context, name: String): Bitmap? {
        // A lookup by name returns 0 when no drawable has that name, and that case is mapped to
        // null.
        val resId = context.resources.getIdentifier(name, "drawable", context.packageName)
        if (resId == 0) return null
        return BitmapFactory.decodeResource(context.resources, resId)
    }

    /**
     * @param 版本 zero-based illustration variant; passed on one-based to 插画名.
     */
    fun 渲染(
        context: Context,
        状态: 组件状态,
        内容: 组件内容,
        版本: Int,
        中号: Boolean,
        宽: Int,
        高: Int,
        圆角: Float
    ): Bitmap {
        // Bitmap.createBitmap throws for a width or height of zero or less, so both are forced to
        // at least 1 pixel.
        val bmp = Bitmap.createBitmap(宽.coerceAtLeast(1), 高.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Clip to rounded card
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, 宽.toFloat(), 高.toFloat()), 圆角, 圆角, Path.Direction.CW)
        // The clip is set before anything is drawn, so the background and every later layer stay
        // inside the rounded corners.
        canvas.clipPath(path)

        // 版本 is zero-based here while 插画名 takes a one-based index, so variant 0 asks for
        // illustration 1.
        val illustrationName = 状态.插画名(版本 + 1)
        // The text colours depend only on whether this illustration name is in the
        // light-background set.
        val showDarkText = WidgetCopyData.浅底插画.contains(illustrationName)

        // Background: the illustration, drawn behind everything.
        val bg = readIllustration(context, illustrationName)
        if (bg != null) {
            // CSS background-size: cover / background-position: center
            val scale = maxOf(宽.toFloat() / bg.width, 高.toFloat() / bg.height)
            val dw = bg.width * scale
            val dh = bg.height * scale
            val left = (宽 - dw) / 2f
            val top = (高 - dh) / 2f
            val dst = RectF(left, top, left + dw, top + dh)
            canvas.drawBitmap(bg, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // The decoded bitmap is used only for this one draw, so it is released right away.
            bg.recycle()
        } else {
            canvas.drawColor(Color.rgb(255, 245, 245))
        }

        val designW = if (中号) mediumDesignWidth else smallDesignWidth
        // The smaller ratio keeps the design's aspect ratio and fits it inside both dimensions. A
        // 726x340 medium widget gets min(2, 2) = 2. Any leftover space falls to the right or
        // bottom, because drawing starts at the origin.
        val scale = minOf(
            宽.toFloat() / designW,
            高.toFloat() / designHeight
        )

        drawContent(context, canvas, 内容, illustrationName, showDarkText, 中号, scale, 宽.toFloat())

        return bmp
    }

    /**
     * Renders the featured widget: its illustration as the full background,
     * an optional header row (flame image, number and unit) and the text
     * lines below it, top-aligned. Laid out in the small widget's
     * 170x170 design units and scaled to the target size.
     */
    fun 渲染主打(
        context: Context,
        内容: 主打内容,
        宽: Int,
        高: Int,
        圆角: Float
    ): Bitmap {
        val bmp = Bitmap.createBitmap(宽.coerceAtLeast(1), 高.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val path = Path()
        path.addRoundRect(RectF(0f, 0f, 宽.toFloat(), 高.toFloat()), 圆角, 圆角, Path.Direction.CW)
        canvas.clipPath(path)

        val bg = readIllustration(context, 内容.图名)
        if (bg != null) {
            // This is the same cover-and-centre fit that 渲染 uses for its background.
            val scale = maxOf(宽.toFloat() / bg.width, 高.toFloat() / bg.height)
            val dw = bg.width * scale
            val dh = bg.height * scale
            val left = (宽 - dw) / 2f
            val top = (高 - dh) / 2f
            canvas.drawBitmap(bg, null, RectF(left, top, left + dw, top + dh), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            bg.recycle()
        } else {
            canvas.drawColor(Color.rgb(255, 245, 245))
        }

        // The featured widget always uses the small 170-unit design width, whatever the target
        // size.
        val scale = minOf(
            宽.toFloat() / smallDesignWidth,
            高.toFloat() / designHeight
        )
        val typeface = getTypeface(context)
        // The light-illustration list is read from WidgetHeroData here, not from WidgetCopyData.
        val showDarkText = WidgetHeroData.浅底插画.contains(内容.图名)
        val cs = ColorScheme(showDarkText)

        if (内容.有头) {
            drawFeaturedHeader(context, canvas, 内容, typeface, cs, scale)
        }
        drawFeaturedText(canvas, 内容, typeface, cs, scale, 宽.toFloat())

        return bmp
    }

    /**
     * This puts the text's ascent-to-descent box in the middle of the given box. Ascent is
     * negative, so with ascent -20, descent 6, y 10 and height 28, the baseline is 10 + 14 + 7 =
     * 31.
     */
    private fun naturalCenterBaseline(paint: Paint, yPx: Float, heightPx: Float): Float {
        val fm = paint.fontMetrics
        return yPx + heightPx / 2f - (fm.ascent + fm.descent) / 2f
    }

    private fun drawFeaturedHeader(
        context: Context,
        canvas: Canvas,
        content: 主打内容,
        typeface: Typeface,
        cs: ColorScheme,
        scale: Float
    ) {
        // Header row: 30 units tall at (10, 6); text is centred in the middle 28 units.
        val numberPaint = newPaint(typeface, 24f * scale, cs.primaryColor, cs, scale)
        val unitPaint = newPaint(typeface, 12f * scale, cs.secondaryColor, cs, scale)
        val rowTop = 6f * scale
        val rowHeight = 30f * scale
        val textHeight = 28f * scale
        // (30 - 28) / 2 + 6 gives a text box that starts 7 units down.
        val textTop = (rowHeight - textHeight) / 2f + rowTop

        var x = 10f * scale
        val flameImage = content.火苗图
        if (flameImage != null) {
            // Flame image fills the row height, keeping its aspect ratio.
            val flameHeight = rowHeight
            // This 24-unit width is used only when the flame drawable can't be decoded; the number
            // still moves right by it.
            var flameWidth = 24f * scale
            val bmp = readIllustration(context, flameImage)
            if (bmp != null) {
                // A 40x60 image in a 30-unit row comes out 20 units wide.
                flameWidth = flameHeight * bmp.width / bmp.height
                val dst = RectF(x, rowTop, x + flameWidth, rowTop + flameHeight)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // Soft blurred shadow, one unit below the image.
                val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // SRC_IN keeps the image's alpha shape but replaces its colours with translucent
                // black, so the blurred copy is a silhouette.
                shadowPaint.colorFilter = PorterDuffColorFilter(
                    Color.argb(63, 0, 0, 0), PorterDuff.Mode.SRC_IN)
                shadowPaint.maskFilter = BlurMaskFilter(2f * scale, BlurMaskFilter.Blur.NORMAL)
                // The shadow is drawn first so that the real image, drawn next at the unshifted
                // position, covers it.
                canvas.drawBitmap(bmp, null, RectF(dst).apply { offset(0f, 1f * scale) }, shadowPaint)
                canvas.drawBitmap(bmp, null, dst, paint)
                bmp.recycle()
            }
            x += flameWidth + 3f * scale
        }
        val gap = 3f * scale
        canvas.drawText(content.数字, x, naturalCenterBaseline(numberPaint, textTop, textHeight), numberPaint)
        // The unit starts after the number's measured width plus a 3-unit gap, and both share the
        // same centred text box.
        val unitX = x + (numberPaint.measureText(content.数字) + gap)
        canvas.drawText(content.单位, unitX, naturalCenterBaseline(unitPaint, textTop, textHeight), unitPaint)
    }

    private fun drawFeaturedText(
        canvas: Canvas,
        content: 主打内容,
        typeface: Typeface,
        cs: ColorScheme,
        scale: Float,
        widthPx: Float
    ) {
        // Top-aligned, below the header when there is one.
        val textTop = if (content.有头) 38f * scale else 14f * scale
        val textX = 14f * scale

        if (content.英文) {
            // English lines wrap within a fraction of the widget width.
            val paint = newPaint(typeface, 12f * scale, cs.primaryColor, cs, scale)
            // The narrower share with a header leaves room on the right. The result is at least 1
            // because StaticLayout needs a positive width.
            val maxWidth = (widthPx * (if (content.有头) 0.62f else 0.72f)).toInt().coerceAtLeast(1)
            var y = textTop
            for (line in content.行) {
                // Each entry gets its own layout and may wrap to several lines. y then advances by
                // the full wrapped height, so entries never overlap.
                val layout = StaticLayout.Builder.obtain(line, 0, line.length, paint, maxWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false).build()
                canvas.save()
                canvas.translate(textX, y)
                layout.draw(canvas)
                canvas.restore()
                y += layout.height
            }
        } else {
            // Chinese lines: one line each, 16 units apart.
            val paint = newPaint(typeface, 13f * scale, cs.primaryColor, cs, scale)
            var y = textTop
            for (line in content.行) {
                // Chinese lines never wrap. Each is centred in its own 16-unit slot, so a long
                // line runs off the card under the clip.
                canvas.drawText(line, textX, naturalCenterBaseline(paint, y, 16f * scale), paint)
                y += 16f * scale
            }
        }
    }

    /**
     * Every text paint is built here, so shadow handling stays the same across the header,
     * sentence and grid.
     */
    private fun newPaint(typeface: Typeface, sizePx: Float, color: Int, cs: ColorScheme, scale: Float): TextPaint {
        return TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = sizePx
            this.color = color
            // Soft drop shadow, only for light text on dark illustrations.
            if (cs.hasShadow) setShadowLayer(2.5f * scale, 0f, 1f * scale, cs.shadowColor)
        }
    }

    private fun naturalLineHeight(paint: Paint): Float {
        val fm = paint.fontMetrics
        // This is the font's own line spacing, used by drawSentence to work out how much extra
        // spacing reaches the target line height.
        return fm.descent - fm.ascent + fm.leading
    }

    private fun drawContent(
        context: Context,
        canvas: Canvas,
        content: 组件内容,
        illustrationName: String,
        showDarkText: Boolean,
        medium: Boolean,
        scale: Float,
        widthPx: Float
    ) {
        val typeface = getTypeface(context)
        val cs = ColorScheme(showDarkText)

        // Line heights and font sizes come from two flags: English or Chinese, and medium or
        // small.
        val sentenceLineHeight = if (content.英文) {
            if (medium) 17f else 15f
        } else {
            if (medium) 20f else 16f
        }
        val sentenceFontSize = if (content.英文) {
            if (medium) 14f else 12f
        } else {
            if (medium) 16f else 13f
        }

        val headlineTop = if (content.有头) {
            // A medium widget with a header but no grid starts its sentence lower (46 units) than
            // one with a grid (36 units). The small size always uses 38.
            if (medium) (if (content.四格.isEmpty()) 46f else 36f) else 38f
        } else {
            14f
        }

        // Headline
        if (content.有头) drawHeader(canvas, content, typeface, cs, medium, scale)

        // Plus sign icon
        if (content.加号) drawPlusSign(canvas, scale)

        // Sentence
        drawSentence(canvas, content, typeface, cs, illustrationName, medium, scale, widthPx, headlineTop, sentenceLineHeight, sentenceFontSize)

        // 4-cell grid, when present
        if (!content.四格.isEmpty()) drawFourCells(canvas, content, typeface, cs, scale)
    }

    /** Dark text on light illustrations; white text with a shadow otherwise. */
    private class ColorScheme(showDarkText: Boolean) {
        val primaryColor: Int = if (showDarkText) Color.rgb(58, 32, 48) else Color.WHITE
        /**
         * The secondary colour is the primary colour at partial alpha, so labels and units read as
         * a dimmer tone of the main text.
         */
        val secondaryColor: Int = if (showDarkText) Color.argb(173, 58, 32, 48) else Color.argb(204, 255, 255, 255)
        val hasShadow: Boolean = !showDarkText
        /**
         * The shadow colour is the same in both schemes, but it is applied only when hasShadow is
         * true.
         */
        val shadowColor: Int = Color.argb(89, 20, 0, 10)
    }

    // Pixel-art flame, 7x9 cells: 'a' is the fill colour, 'b' the highlight.
    private val flameGrid = listOf(
        "...a...",
        "..aa...",
        "..aaa..",
        ".aaaa.a",
        ".aaaaa.",
        "aaaaaa.",
        "aaabaaa",
        "aabbbaa",
        ".aaaaa.",
    )

    /**
     * The grey flame has the same fill and highlight colours, so its 'b' cells blend into the
     * fill.
     */
    private fun drawFlame(canvas: Canvas, color: 火色, scale: Float, x: Float, baselineY: Float) {
        val fill = when (color) {
            火色.橙 -> Color.rgb(0xFF, 0x8A, 0x5C)
            火色.粉 -> Color.rgb(0xFF, 0x6F, 0x9C)
            火色.灰 -> Color.rgb(0xCF, 0xC4, 0xD6)
        }
        val highlight = when (color) {
            火色.橙 -> Color.rgb(0xFF, 0xC6, 0x6B)
            火色.粉 -> Color.rgb(0xFF, 0xD0, 0xDF)
            火色.灰 -> Color.rgb(0xCF, 0xC4, 0xD6)
        }
        // Each grid cell is 2 units square, so the 7x9 grid covers 14x18 units.
        val cell = 2f * scale
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The grid's top sits 18 units above the baseline.
        val gridTop = baselineY - 18f * scale
        flameGrid.forEachIndexed { row, cells ->
            cells.forEachIndexed { col, chr ->
                paint.color = if (chr == 'a') fill else if (chr == 'b') highlight else return@forEachIndexed
                canvas.drawRect(x + col * cell, gridTop + row * cell, x + col * cell + cell, gridTop + row * cell + cell, paint)
            }
        }
    }

    private fun drawHeader(
        canvas: Canvas,
        content: 组件内容,
        typeface: Typeface,
        cs: ColorScheme,
        medium: Boolean,
        scale: Float
    ) {
        val defaultNumberSize = if (medium) 26f else 24f
        // A per-content 数字字号 overrides the default number size.
        val numberFontSize = content.数字字号 ?: defaultNumberSize
        // Row is 30/28 units tall, 6/8 units from the top.
        val rowHeight = if (medium) 30f else 28f
        val headlineTop = if (medium) 6f else 8f

        val numberPaint = newPaint(typeface, numberFontSize * scale, cs.primaryColor, cs, scale)
        val unitSize = 12f * scale
        val unitPaint = newPaint(typeface, unitSize, cs.secondaryColor, cs, scale)
        val smallPaint = newPaint(typeface, (if (medium) 12f else 10f) * scale, cs.secondaryColor, cs, scale)

        // Every part of the row shares the number's centred baseline.
        val fm = numberPaint.fontMetrics
        // The baseline centres the number in the row. On the small size, the row centre is 8 + 14
        // = 22 units down.
        val baseline = headlineTop * scale + rowHeight * scale / 2f - (fm.ascent + fm.descent) / 2f

        var x = 14f * scale
        // When there is a flame, x moves from the 14-unit padding to 34 units before the prefix or
        // number is drawn.
        if (content.火 != null) {
            drawFlame(canvas, content.火, scale, x, baseline)
            // The flame (7 cells of 2 units) is as wide as the left padding.
            x += scale * 6f + x
        }
        if (content.前缀.isNotEmpty()) {
            // The prefix is drawn with a new paint set up like unitPaint, and measured with
            // unitPaint, so the advance matches what is drawn.
            canvas.drawText(content.前缀, x, baseline, newPaint(typeface, unitSize, cs.secondaryColor, cs, scale))
            x += unitPaint.measureText(content.前缀) + scale * 3f
        }

        canvas.drawText(content.数字, x, baseline, numberPaint)
        x += numberPaint.measureText(content.数字)
        if (content.单位.isNotEmpty()) {
            val unitX = x + scale * 3f
            canvas.drawText(content.单位, unitX, baseline, unitPaint)
            x = unitX + unitPaint.measureText(content.单位)
        }

        if (content.副文.isNotEmpty()) {
            // The 副文 text goes 8 units past the end of the number, or past the unit when there is
            // one.
            canvas.drawText(content.副文, x + scale * 8f, baseline, smallPaint)
        }
    }

    private fun drawPlusSign(canvas: Canvas, scale: Float) {
        // Dark circle at left:124, top:8, r=16, with a white "+" centered
        val left = 124f * scale
        val top = 8f * scale
        val radius = 16f * scale
        // The circle spans 124 to 156 units across and 8 to 40 units down, at a fixed design
        // position.
        val cx = left + radius
        val cy = top + radius
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0x26, 0x22, 0x23)
        }
        canvas.drawCircle(cx, cy, radius, paint)

        val plusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1.5f * scale
            strokeCap = Paint.Cap.ROUND
        }
        val armStart = 10f * scale
        val armEnd = 22f * scale
        // Each arm runs from 10 to 22 units inside the 32-unit box, so it is 12 units long and
        // centred on the circle's middle at 16.
        canvas.drawLine(cx, top + armStart, cx, top + armEnd, plusPaint)
        canvas.drawLine(left + armStart, cy, left + armEnd, cy, plusPaint)
    }

    private fun drawSentence(
        canvas: Canvas,
        content: 组件内容,
        typeface: Typeface,
        cs: ColorScheme,
        illustrationName: String,
        medium: Boolean,
        scale: Float,
        widthPx: Float,
        sentenceTopDesignUnit: Float,  // top-aligned to this design-unit y coordinate
        lineHeightDesignUnit: Float,   // target line-height in design units
        fontSizeDesignUnit: Float      // font size in design units
    ) {
        val paint = newPaint(typeface, fontSizeDesignUnit * scale, cs.primaryColor, cs, scale)
        val desiredLineHeight = lineHeightDesignUnit * scale
        val natural = naturalLineHeight(paint)
        // For example, a 16-unit line at scale 2 is 32 px. With a natural height of 30 px, the
        // extra spacing is 2 px. A font taller than the target gets no negative spacing.
        val extraLineSpacing = maxOf(desiredLineHeight - natural, 0f)

        // English text wraps at 176 units (medium) or a per-illustration
        // share of the width (small); Chinese text gets a width it never reaches.
        val maxWidthPx = if (medium) {
            176f * scale
        } else {
            (WidgetCopyData.英文文字宽度比例[illustrationName] ?: 0.6f) * widthPx
        }
        val layoutWidthPx = if (!content.英文) 3f * widthPx else maxWidthPx

        val layout = StaticLayout.Builder.obtain(content.句, 0, content.句.length, paint, layoutWidthPx.toInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(extraLineSpacing, 1f)
            .build()

        canvas.save()
        // Moving down by half the extra spacing centres the first line in its line box, matching
        // the gap that StaticLayout adds between lines.
        canvas.translate(14f * scale, sentenceTopDesignUnit * scale + extraLineSpacing / 2f)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawFourCells(
        canvas: Canvas,
        content: 组件内容,
        typeface: Typeface,
        cs: ColorScheme,
        scale: Float
    ) {
        // Two columns (88 units apart in English, 72 in Chinese) and rows
        // 17 units apart from y=78; each label/value pair is centred in an
        // 18-unit box on the value's font metrics.
        val labelPaint  = newPaint(typeface, 10f * scale, cs.secondaryColor, cs, scale)
        val valuePaint  = newPaint(typeface, 12f * scale, cs.primaryColor,   cs, scale)
        // The value's font metrics are used for every row, so label and value share one baseline
        // even though their sizes differ.
        val fm = valuePaint.fontMetrics

        for ((slotIndex, pair) in content.四格.withIndex()) {
            val (label, value) = pair
            val columnStep = if (content.英文) 88f else 72f
            // Even slots go in the left column and odd slots in the right. For example, slot 3 in
            // Chinese is at column 1, row 1: x = 72 + 14 = 86 units, row top = 17 + 78 = 95 units.
            val labelX = (columnStep * (slotIndex % 2) + 14f) * scale
            val rowTop = (slotIndex / 2 * 17f + 78f) * scale
            val baselineY = rowTop + 18f * scale / 2f - (fm.ascent + fm.descent) / 2f
            canvas.drawText(label, labelX, baselineY, labelPaint)
            // The value starts 3 units after the label's measured width, so each pair reads as one
            // run of text.
            canvas.drawText(value, labelX + labelPaint.measureText(label) + 3f * scale, baselineY, valuePaint)
        }
    }
}
