/*
 * Installs the custom JSON deserializers for this configuration model on a GsonBuilder supplied by
 * the caller, so that a Gson built from it can decode the polymorphic and symbol-based types.
 * Several of these deserializers depend on others registered here; for example, operator operands
 * are decoded as ExpressionTreeNode. Call it before GsonBuilder.create(), because a Gson that has
 * already been built does not see later registrations.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.GsonBuilder;

import fi.selbenix.common.analytics.http.BoundParameter;
import fi.selbenix.common.analytics.http.BoundParameterParser;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.appconfig.ColorGroupDeserializer;

import kotlin.jvm.internal.Intrinsics;

public final class GsonSetupKt {
    public static final void registerTypeAdapters(GsonBuilder gsonBuilder) {
        Intrinsics.checkNotNullParameter(gsonBuilder, "gsonBuilder");
        // registerTypeAdapter binds each deserializer to its exact declared type and not to
        // subclasses. That is why the subtype decodes made inside these deserializers do not loop
        // back into them.
        gsonBuilder.registerTypeAdapter(ColorVariantsOrReference.class, new ColorVariantsOrReferenceDeserializer());
        gsonBuilder.registerTypeAdapter(ElementPadding.class, new ElementPaddingDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionTreeAtom.class, new ExpressionTreeAtomDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionTreeNode.class, new ExpressionTreeNodeDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionOperator.class, new ExpressionOperatorDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionTreeReferenceSpecifier.class, new ExpressionTreeReferenceSpecifierDeserializer());
        gsonBuilder.registerTypeAdapter(LayoutNode.class, new LayoutNodeDeserializer());
        gsonBuilder.registerTypeAdapter(LayoutSpecification.class, new LayoutSpecificationDeserializer());
        gsonBuilder.registerTypeAdapter(ParsedPadding.class, new ParsedPaddingDeserializer());
        gsonBuilder.registerTypeAdapter(TemplateBody.class, new TemplateBodyDeserializer());
        gsonBuilder.registerTypeAdapter(TextStyle.class, new TextStyleDeserializer());
        gsonBuilder.registerTypeAdapter(BoundParameter.class, new BoundParameterParser());
        gsonBuilder.registerTypeAdapter(ChildLayout.class, new ChildLayoutDeserializer());
        gsonBuilder.registerTypeAdapter(FlowAlignment.class, new FlowAlignmentDeserializer());
        gsonBuilder.registerTypeAdapter(ColorGroup.class, new ColorGroupDeserializer());
    }
}
