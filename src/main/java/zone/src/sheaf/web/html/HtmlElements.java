package zone.src.sheaf.web.html;

/**
 * <p>Contains well-known HTML element type "names".</p>
 */
public interface HtmlElements {

    /** {@code <html>} element */
    String HTML = "html";
    /** {@code <head>} element */
    String HEAD = "head";
    /** {@code <title>} element */
    String TITLE = "title";
    /** {@code <base>} element */
    String BASE = "base";
    /** {@code <link>} element */
    String LINK = "link";
    /** {@code <meta>} element */
    String META = "meta";
    /** {@code <style>} element */
    String STYLE = "style";
    /** {@code <script>} element */
    String SCRIPT = "script";
    /** {@code <noscript>} element */
    String NOSCRIPT = "noscript";
    /** {@code <body>} element */
    String BODY = "body";
    /** {@code <article>} element */
    String ARTICLE = "article";
    /** {@code <section>} element */
    String SECTION = "section";
    /** {@code <nav>} element */
    String NAV = "nav";
    /** {@code <aside>} element */
    String ASIDE = "aside";
    /** {@code <h1>} element */
    String H1 = "h1";
    /** {@code <h2>} element */
    String H2 = "h2";
    /** {@code <h3>} element */
    String H3 = "h3";
    /** {@code <h4>} element */
    String H4 = "h4";
    /** {@code <h5>} element */
    String H5 = "h5";
    /** {@code <h6>} element */
    String H6 = "h6";
    /** {@code <hgroup>} element */
    String HGROUP = "hgroup";
    /** {@code <header>} element */
    String HEADER = "header";
    /** {@code <footer>} element */
    String FOOTER = "footer";
    /** {@code <address>} element */
    String ADDRESS = "address";
    /** {@code <main>} element */
    String MAIN = "main";
    /** {@code <p>} element */
    String P = "p";
    /** {@code <hr>} element */
    String HR = "hr";
    /** {@code <pre>} element */
    String PRE = "pre";
    /** {@code <blockquote>} element */
    String BLOCKQUOTE = "blockquote";
    /** {@code <ol>} element */
    String OL = "ol";
    /** {@code <ul>} element */
    String UL = "ul";
    /** {@code <li>} element */
    String LI = "li";
    /** {@code <dl>} element */
    String DL = "dl";
    /** {@code <dt>} element */
    String DT = "dt";
    /** {@code <dd>} element */
    String DD = "dd";
    /** {@code <figure>} element */
    String FIGURE = "figure";
    /** {@code <figcaption>} element */
    String FIGCAPTION = "figcaption";
    /** {@code <div>} element */
    String DIV = "div";
    /** {@code <a>} element */
    String A = "a";
    /** {@code <em>} element */
    String EM = "em";
    /** {@code <strong>} element */
    String STRONG = "strong";
    /** {@code <small>} element */
    String SMALL = "small";
    /** {@code <s>} element */
    String S = "s";
    /** {@code <cite>} element */
    String CITE = "cite";
    /** {@code <q>} element */
    String Q = "q";
    /** {@code <dfn>} element */
    String DFN = "dfn";
    /** {@code <abbr>} element */
    String ABBR = "abbr";
    /** {@code <time>} element */
    String TIME = "time";
    /** {@code <code>} element */
    String CODE = "code";
    /** {@code <var>} element */
    String VAR = "var";
    /** {@code <samp>} element */
    String SAMP = "samp";
    /** {@code <kbd>} element */
    String KBD = "kbd";
    /** {@code <sub>} element */
    String SUB = "sub";
    /** {@code <sup>} element */
    String SUP = "sup";
    /** {@code <i>} element */
    String I = "i";
    /** {@code <b>} element */
    String B = "b";
    /** {@code <u>} element */
    String U = "u";
    /** {@code <mark>} element */
    String MARK = "mark";
    /** {@code <ruby>} element */
    String RUBY = "ruby";
    /** {@code <rb>} element */
    String RB = "rb";
    /** {@code <rt>} element */
    String RT = "rt";
    /** {@code <rtc>} element */
    String RTC = "rtc";
    /** {@code <rp>} element */
    String RP = "rp";
    /** {@code <bdi>} element */
    String BDI = "bdi";
    /** {@code <bdo>} element */
    String BDO = "bdo";
    /** {@code <span>} element */
    String SPAN = "span";
    /** {@code <br>} element */
    String BR = "br";
    /** {@code <wbr>} element */
    String WBR = "wbr";
    /** {@code <ins>} element */
    String INS = "ins";
    /** {@code <del>} element */
    String DEL = "del";
    /** {@code <img>} element */
    String IMG = "img";
    /** {@code <iframe>} element */
    String IFRAME = "iframe";
    /** {@code <embed>} element */
    String EMBED = "embed";
    /** {@code <object>} element */
    String OBJECT = "object";
    /** {@code <param>} element */
    String PARAM = "param";
    /** {@code <video>} element */
    String VIDEO = "video";
    /** {@code <audio>} element */
    String AUDIO = "audio";
    /** {@code <source>} element */
    String SOURCE = "source";
    /** {@code <track>} element */
    String TRACK = "track";
    /** {@code <canvas>} element */
    String CANVAS = "canvas";
    /** {@code <map>} element */
    String MAP = "map";
    /** {@code <area>} element */
    String AREA = "area";
    /** {@code <table>} element */
    String TABLE = "table";
    /** {@code <caption>} element */
    String CAPTION = "caption";
    /** {@code <colgroup>} element */
    String COLGROUP = "colgroup";
    /** {@code <col>} element */
    String COL = "col";
    /** {@code <tbody>} element */
    String TBODY = "tbody";
    /** {@code <thead>} element */
    String THEAD = "thead";
    /** {@code <tfoot>} element */
    String TFOOT = "tfoot";
    /** {@code <tr>} element */
    String TR = "tr";
    /** {@code <td>} element */
    String TD = "td";
    /** {@code <th>} element */
    String TH = "th";
    /** {@code <form>} element */
    String FORM = "form";
    /** {@code <fieldset>} element */
    String FIELDSET = "fieldset";
    /** {@code <legend>} element */
    String LEGEND = "legend";
    /** {@code <label>} element */
    String LABEL = "label";
    /** {@code <input>} element */
    String INPUT = "input";
    /** {@code <button>} element */
    String BUTTON = "button";
    /** {@code <select>} element */
    String SELECT = "select";
    /** {@code <datalist>} element */
    String DATALIST = "datalist";
    /** {@code <optgroup>} element */
    String OPTGROUP = "optgroup";
    /** {@code <option>} element */
    String OPTION = "option";
    /** {@code <textarea>} element */
    String TEXTAREA = "textarea";
    /** {@code <keygen>} element */
    String KEYGEN = "keygen";
    /** {@code <output>} element */
    String OUTPUT = "output";
    /** {@code <progress>} element */
    String PROGRESS = "progress";
    /** {@code <meter>} element */
    String METER = "meter";
    /** {@code <details>} element */
    String DETAILS = "details";
    /** {@code <summary>} element */
    String SUMMARY = "summary";
    /** {@code <command>} element */
    String COMMAND = "command";
    /** {@code <menu>} element */
    String MENU = "menu";
    /** {@code <menuitem>} element */
    String MENUITEM = "menuitem";
    /** {@code <dialog>} element */
    String DIALOG = "dialog";

    // Native web components

    /** {@code <template>} element */
    String TEMPLATE = "template";
    /** {@code <element>} element */
    String ELEMENT = "element";
    /** {@code <decorator>} element */
    String DECORATOR = "decorator";
    /** {@code <content>} element */
    String CONTENT = "content";
    /** {@code <shadow>} element */
    String SHADOW = "shadow";

}
