/*
 * Shared fixtures for the layout tests: the asset pack holding the layout spec, the spec selected
 * from it, an asset access over the pack, a phone-sized view, and a parser for expressions.
 */
package fi.selbenix.maggio.library.n3k

import android.util.DisplayMetrics
import com.google.gson.GsonBuilder
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.GsonSetupKt
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.assetpacks.AssetPack

/** The asset pack that the stand-in server serves, holding the layout specification. */
internal val assetPack = AssetPack("stubs/standin/data/assetpack", DisplayMetrics(), 1f)

/**
 * Selected once per test process; if the selection has no config, initialisation fails here.
 */
internal val spec: LayoutSpecification = requireNotNull(ConfigSelector.selectionFor(assetPack).config)

/**
 * Built once and shared by every test in the process.
 */
internal val assetAccess = AssetAccess.newCachingWithAssetPack(assetPack)

/** A phone-sized view: the spec's two-column screen layout, margins 12, gutter 12, row spacing 12. */
internal val phone = ViewInfo(ColorMode.LIGHT, 1.0, LayoutRect(0.0, 0.0, 360.0, 640.0))

/** An expression as the specification writes it, parsed by the app's adapters. */
internal fun expression(json: String): ExpressionTreeNode =
    GsonBuilder().also { GsonSetupKt.registerTypeAdapters(it) }.create().fromJson(json, ExpressionTreeNode::class.java)
