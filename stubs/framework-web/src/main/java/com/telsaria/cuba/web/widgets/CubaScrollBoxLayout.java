/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/**
 * The Vaadin layout of the framework's scroll boxes: a vertical layout whose content scrolls. It keeps the place the
 * browser has it scrolled to (told a moment after a scroll) and puts it back where the page is drawn anew (a reload).
 */
public class CubaScrollBoxLayout extends com.vaadin.ui.VerticalLayout {

    protected int scrollTop;

    public CubaScrollBoxLayout() {
        setMargin(false);
        setSpacing(false);
        addStyleName("c-scrollbox");
        addStyleName("v-scrollable");
    }

    @Override
    public void attach() {
        super.attach();
        getUI().getPage().getJavaScript().addFunction(name(), arguments -> scrollTop = (int) arguments.getNumber(0));
    }

    @Override
    public void detach() {
        getUI().getPage().getJavaScript().removeFunction(name());
        super.detach();
    }

    @Override
    public void beforeClientResponse(boolean initial) {
        super.beforeClientResponse(initial);
        if (initial) {
            // drawn (anew): its scrolls told, and its place put back once its content is drawn, unless it was scrolled
            addStyleName(name());
            getUI().getPage().getJavaScript().execute(String.format("(function() { var e = document.getElementsByClassName("
                    + "'%1$s')[0]; if (e) { e.onscroll = function() { clearTimeout(e.told); e.told = setTimeout(function() {"
                    + " %1$s(e.scrollTop); }, 300); }; setTimeout(function() { if (e.scrollTop == 0) e.scrollTop = %2$d; },"
                    + " 200); } })()", name(), scrollTop));
        }
    }

    /** The box's style in the page and the name of the function its scrolls are told by. */
    protected String name() {
        return "c_scrollbox_" + getConnectorId();
    }
}
