/*
 * Splits each line of vics code into tokens for RSyntaxTextArea. getTokenList runs a small
 * per-character state machine that breaks on spaces, tabs, '#', ':' and leading digits. Each
 * identifier run then passes through addToken, which looks the word up in the reserved words, the
 * device commands, the variables, and finally labels and sub names, and falls back to PREPROCESSOR
 * when none match. The name maps are filled from outside by updateVariables and updateIdentifiers.
 * Callers reach the instance created by RSyntaxTextArea's factory through the static lastInstance.
 */
package certa.vics.ide.code;

import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.CommandDef;
import certa.vics.compiler.Program;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.util.ArrayList;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

public class VicsCodeTokenMaker extends AbstractTokenMaker {

        /**
         * Overwritten by every constructor call, so it refers only to the most recently created
         * token maker.
         */
        protected static VicsCodeTokenMaker lastInstance;

        private MyTokenMap reservedWords;
        /**
         * Stays null until updateIdentifiers sees a program with a device. Until then, addToken
         * skips the command lookup.
         */
        private MyTokenMap commands;
        private MyTokenMap variables;
        private MyTokenMap identifiers;

        public VicsCodeTokenMaker() {
                lastInstance = this;

                reservedWords = new MyTokenMap();
                variables = new MyTokenMap();
                identifiers = new MyTokenMap();

                final int reservedWord = Token.RESERVED_WORD;

                reservedWords.put("Time", reservedWord);
                reservedWords.put("EndTime", reservedWord);

                reservedWords.put("Main", reservedWord);
                reservedWords.put("EndMain", reservedWord);

                reservedWords.put("Sub", reservedWord);
                reservedWords.put("EndSub", reservedWord);
        }

        /**
         * Rebuilds the variable map from scratch, so names removed in the variables editor stop
         * being highlighted. Defines whose array size is positive are also added under their full
         * name.
         */
        public void updateVariables(VariablesEditor ved) {
                variables.clear();

                ArrayList<VariableRef> vars = ved.getAllVariables(false, 0);
                for (VariableRef vr : vars) {
                        variables.put(vr.fullName(), Token.VARIABLE);
                }

                ArrayList<VariableDef> defs = ved.getAllDefines();
                for (VariableDef vd : defs) {
                        if (vd.getArraySize() > 0)
                                variables.put(vd.getFullName(), Token.VARIABLE);
                }
        }

        private void addLabels(CodeBlock cb) {
                for (String s : cb.Labels.keySet()) {
                        identifiers.put(s, Token.IDENTIFIER);
                }
        }

        /**
         * The command map is built once, the first time a device is present, and later calls never
         * rebuild it. The identifier map is cleared each time and refilled with main labels, sub
         * names and sub labels. A name that appears in several places is simply stored once.
         */
        public void updateIdentifiers(Program program) {
                if (commands == null && program.device != null) {
                        commands = new MyTokenMap();

                        for (CommandDef cd : program.device.CommandList) {
                                commands.put(cd.Name, Token.FUNCTION);
                        }
                }

                identifiers.clear();

                addLabels(program.MainCode);

                for (String s : program.Subs.keySet()) {
                        identifiers.put(s, Token.IDENTIFIER);
                }

                for (CodeBlock cb : program.Subs.values()) {
                        addLabels(cb);
                }
        }

        /**
         * Only IDENTIFIER runs are reclassified; numbers, whitespace, comments and ':' pass
         * through unchanged. The lookup order sets priority, so a word that is both a reserved
         * word and a variable shows as reserved. A result of -1 means no match.
         */
        @Override
        public void addToken(Segment segment, int start, int end, int tokenType, int startOffset) {

                if (tokenType == Token.IDENTIFIER) {
                        tokenType = reservedWords.getTypeAndFixCase(segment.array, start, end);

                        if (tokenType == -1 && commands != null) {
                                tokenType = commands.getTypeAndFixCase(segment.array, start, end);
                        }

                        if (tokenType == -1)
                                tokenType = variables.getTypeAndFixCase(segment.array, start, end);

                        if (tokenType == -1)
                                tokenType = identifiers.getTypeAndFixCase(segment.array, start, end);

                        if (tokenType == -1)
                                tokenType = Token.PREPROCESSOR; // unknown identifier
                }

                super.addToken(segment.array, start, end, tokenType, startOffset);
        }

        @Override
        public String[] getLineCommentStartAndEnd(int languageIndex) {
                return new String[] { "# ", null };
        }

        @Override
        public boolean getMarkOccurrencesOfTokenType(int type) {
                // Unknown words were already turned into PREPROCESSOR by addToken, so
                // mark-occurrences applies only to known labels, sub names and variables.
                return type == Token.IDENTIFIER || type == Token.VARIABLE;
        }

        @Override
        public TokenMap getWordsToHighlight() {
                return null;
        }

        /**
         * Scanning state shared between getTokenList and addCurrentToken. It is meaningful only
         * during one getTokenList call.
         */
        private int currentTokenStart;
        private int currentTokenType;
        private Segment currentText;
        private int newStartOffset;

        /**
         * Emits the run from currentTokenStart to nextTokenStart - 1 inclusive, then starts the
         * next run at nextTokenStart.
         */
        private void addCurrentToken(int nextTokenStart) {
                addToken(currentText, currentTokenStart, nextTokenStart - 1, currentTokenType,
                                newStartOffset + currentTokenStart);
                currentTokenStart = nextTokenStart;
        }

        @Override
        public Token getTokenList(Segment text, int startTokenType, int startOffset) {
                resetTokenList();

                char[] array = text.array;
                int offset = text.offset;
                int count = text.count;
                int end = offset + count;

                // Converts array indices to document offsets. With segment offset 100 and
                // startOffset 500 this gives 400, so array index 103 maps to document offset 503.
                newStartOffset = startOffset - offset;

                currentText = text;
                currentTokenStart = offset;
                currentTokenType = startTokenType;

                for (int i = offset; i < end; i++) {
                        char c = array[i];
                        switch (currentTokenType) {
                        case Token.NULL:
                                currentTokenStart = i;
                                switch (c) {
                                case ' ':
                                case '\t':
                                        currentTokenType = Token.WHITESPACE;
                                        break;
                                case '#':
                                        currentTokenType = Token.COMMENT_EOL;
                                        break;
                                // A ':' forms a one-character token that the next character always
                                // closes, in the RESERVED_WORD_2 case below.
                                case ':':
                                        currentTokenType = Token.RESERVED_WORD_2;
                                        break;
                                default:
                                        // A leading digit starts a number. Any other character,
                                        // punctuation included, starts an identifier.
                                        if (RSyntaxUtilities.isDigit(c))
                                                currentTokenType = Token.LITERAL_NUMBER_DECIMAL_INT;
                                        else
                                                currentTokenType = Token.IDENTIFIER;
                                }
                                break;

                        case Token.WHITESPACE:
                                switch (c) {
                                case ' ':
                                case '\t':
                                        break; // still whitespace
                                case '#':
                                        addCurrentToken(i);
                                        currentTokenType = Token.COMMENT_EOL;
                                        break;
                                case ':':
                                        addCurrentToken(i);
                                        currentTokenType = Token.RESERVED_WORD_2;
                                        break;
                                default: // Add the whitespace token and start anew.
                                        addCurrentToken(i);
                                        if (RSyntaxUtilities.isDigit(c))
                                                currentTokenType = Token.LITERAL_NUMBER_DECIMAL_INT;
                                        else
                                                currentTokenType = Token.IDENTIFIER;
                                        break;
                                }
                                break;

                        // Only a space or tab ends an identifier, so '#' and ':' inside a word
                        // stay part of it. For example, "abc:def" and "x#y" are each a single
                        // token.
                        case Token.IDENTIFIER:
                                switch (c) {
                                case ' ':
                                case '\t':
                                        addCurrentToken(i);
                                        currentTokenType = Token.WHITESPACE;
                                        break;
                                }
                                break;

                        // A non-digit turns the whole run into an identifier, so "12ab" is
                        // classified by addToken's lookup rather than as a number.
                        case Token.LITERAL_NUMBER_DECIMAL_INT:
                                switch (c) {
                                case ' ':
                                case '\t':
                                        addCurrentToken(i);
                                        currentTokenType = Token.WHITESPACE;
                                        break;
                                default:
                                        if (!RSyntaxUtilities.isDigit(c)) {
                                                currentTokenType = Token.IDENTIFIER;
                                        }
                                        break;
                                }
                                break;

                        // Reached on the character after '#'. Setting i to end - 1 ends the loop
                        // after one token that runs from '#' to the end of the line. A '#' that is
                        // the last character is instead flushed by the final switch.
                        case Token.COMMENT_EOL:
                                // Rest of the line is comment - keep adding to current token until the end.
                                i = end - 1;
                                addToken(text, currentTokenStart, i, currentTokenType, newStartOffset + currentTokenStart);
                                // We need to set token type to null so at the bottom we don't add one more token.
                                currentTokenType = Token.NULL;
                                break;

                        // The ':' token is emitted as soon as the next character is seen. There is
                        // no ':' case here, so "::" gives a ':' token followed by an identifier
                        // that begins with ':'.
                        case Token.RESERVED_WORD_2:
                                addCurrentToken(i);

                                switch (c) {
                                case ' ':
                                case '\t':
                                        currentTokenType = Token.WHITESPACE;
                                        break;
                                case '#':
                                        currentTokenType = Token.COMMENT_EOL;
                                        break;
                                default:
                                        if (RSyntaxUtilities.isDigit(c))
                                                currentTokenType = Token.LITERAL_NUMBER_DECIMAL_INT;
                                        else
                                                currentTokenType = Token.IDENTIFIER;
                                        break;
                                }
                                break;
                        }
                }

                // A NULL state means an empty line or a comment that was already emitted.
                // Otherwise the pending run up to end - 1 is flushed before the terminating null
                // token.
                switch (currentTokenType) {

                case Token.NULL:
                        addNullToken();
                        break;

                default:
                        addToken(text, currentTokenStart, end - 1, currentTokenType,
                                        newStartOffset + currentTokenStart);
                        addNullToken();
                        break;
                }

                // Head of the linked token list built since resetTokenList.
                return firstToken;
        }

}
