package com.bramerel.scanner.model;

/**
 * A help entry: the question and answer string resources, and whether the answer is open.
 */
public class Span {
    public boolean expanded;
    public int answer;
    public int question;

    public Span(int question, int answer, boolean expanded) {
        this.question = question;
        this.answer = answer;
        this.expanded = expanded;
    }
}
