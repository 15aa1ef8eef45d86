/*
 * Statuses that can be attached to tree nodes, each able to render an HTML warning about the nodes
 * it concerns. indexTreeNodesByUpdateStatus groups every node of a tree by its status, giving
 * per-status lists of the shape generateHtmlErrorMessage takes.
 */
package com.obletix.client.model;

import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.utils.EntityUtils;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.Holder;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum UpdateStatus {

    REQUEST_ORDER_WARNING {
        @Override
        public String generateHtmlErrorMessage(List<EntityTreeNode> incriminatedElements) {
            // The output is a paragraph followed by a list with one item per node; each item shows
            // the node's entity path as quoted, HTML-escaped names joined by " / ".
            return StringUtils.format("<p>An issue has been detected with your data.<br>" +
                            "Please double check that the requests of the following imported scenarios are correctly ordered:</p>" +
                            "<ul>%s</ul>",
                    StringUtils.joiner(Sequence.of(incriminatedElements).map(new Function<EntityTreeNode, String>() {
                        @Override
                        public String apply(EntityTreeNode entityTreeNode) {
                            final List<String> names = new ArrayList<>();
                            EntityUtils.walkEntityThenParents(entityTreeNode.entity, new Consumer<EntityTo>() {
                                @Override
                                public void consume(EntityTo entityTo) {
                                    // Each name is inserted at the front, which reverses the walk
                                    // order: if the walk visits Req, Scen then Proj, the item
                                    // reads "Proj" / "Scen" / "Req".
                                    names.add(0, "\"" + escapeHtml(entityTo.getName()) + "\"");
                                }
                            });
                            return StringUtils.format("<li>%s</li>", StringUtils.joiner(names).joinWith(" / "));
                        }
                    }).toList()).joinWith("")
            );
        }
    };

    public abstract String generateHtmlErrorMessage(List<EntityTreeNode> incriminatedElements);

    private static String escapeHtml(String text) {
        // A null name becomes the text "null"; the five characters & < > " ' are replaced by
        // entities, so a<b becomes a&lt;b.
        String value = String.valueOf(text);
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    public static Map<UpdateStatus, List<EntityTreeNode>> indexTreeNodesByUpdateStatus(Holder<EntityTreeNode> persistedNodeHolder) {
        // Every status gets an empty list up front, so the lookup below always finds a list and
        // statuses with no nodes still appear in the result.
        final Map<UpdateStatus, List<EntityTreeNode>> map = Sequence.of(values()).toMap(FunctionalUtils.identity(), new Function<UpdateStatus, List<EntityTreeNode>>() {
            @Override
            public List<EntityTreeNode> apply(UpdateStatus updateStatus) {
                return new ArrayList<>();
            }
        });

        persistedNodeHolder.value.walk(new Consumer<EntityTreeNode>() {
            @Override
            public void consume(EntityTreeNode node) {
                // Nodes without a status are left out; the rest are appended in pre-order.
                if (node.updateStatus != null) {
                    map.get(node.updateStatus).add(node);
                }
            }
        });

        return map;
    }
}
