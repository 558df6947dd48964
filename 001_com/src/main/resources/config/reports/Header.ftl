<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${report.name} - ${section.name}</title>
</head>
<body>
<p><img src="${links["report-logo"]}" alt="${report.name}"></p>
<h1>${report.name}</h1>
